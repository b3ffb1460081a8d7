/*
 * Names three navigation directions: Forward, Back and Replace.
 */
package cn.veltanix.nexcall.ui.main

enum class NavigationDirection { Forward, Back, Replace }
