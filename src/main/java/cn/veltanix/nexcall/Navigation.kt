/*
 * Root composable of the app, which renders MainScreen sized to fill all of the available screen.
 */
package cn.veltanix.nexcall

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.veltanix.nexcall.ui.main.MainScreen

@Composable
fun MainNavigation() {
    MainScreen(
        onItemClick = { },
        modifier = Modifier.fillMaxSize(),
    )
}
