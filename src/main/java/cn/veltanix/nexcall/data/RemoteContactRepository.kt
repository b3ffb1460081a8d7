package cn.veltanix.nexcall.data

/**
 * 联系人远端仓库预留。
 */
interface RemoteContactRepository
