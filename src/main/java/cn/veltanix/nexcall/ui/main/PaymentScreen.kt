/*
 * Renders the checkout page for one plan: a header, a card with price and minutes, an auto-renew
 * toggle, a choice of two payment methods, and a bottom bar with the amount due and a confirm
 * button. PaymentScreen keeps the chosen method and a status message in remembered local state.
 * The auto-renew flag belongs to the caller: it is only read here and changes go back through
 * onToggleAutoRenew. PaymentMethod draws each selectable row and passes taps back to
 * PaymentScreen, which sets method and clears status. Pressing confirm only fills in the status
 * text shown under the method rows.
 */
package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexMuted2
import cn.veltanix.nexcall.theme.nexPanel
import cn.veltanix.nexcall.theme.nexText
import cn.veltanix.nexcall.ui.components.NexHeaderBar
import cn.veltanix.nexcall.ui.components.NexRoundCheck

@Composable
fun PaymentScreen(
    selectedPlanIndex: Int,
    autoRenew: Boolean,
    onToggleAutoRenew: (Boolean) -> Unit,
    onBack: () -> Unit
) {
    // The plan is looked up by position, so selectedPlanIndex must be a valid index into
    // NEX_PLANS; price and totalMinutes feed the summary card and amount feeds the bottom bar.
    val plan = NEX_PLANS[selectedPlanIndex]
    // 0 selects the WeChat row and 1 the Alipay row; starting at 0 means WeChat is preselected
    // when the screen first appears.
    var method by remember { mutableStateOf(0) }
    // An empty string means no message, and the status Text further down is composed only when
    // this is non-empty.
    var status by remember { mutableStateOf("") }
    // Builds the message from the current method and the caller's autoRenew; for example method 1
    // with autoRenew true gives "正在跳转支付宝支付，支付后自动续费...", and any method other than 1 names WeChat.
    fun pay() {
        status = "正在跳转${if (method == 1) "支付宝" else "微信"}支付${if (autoRenew) "，支付后自动续费" else "，本次不自动续费"}..."
    }
    // The Box lets the payment bar be drawn over the scrolling list, anchored to the bottom edge.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 100.dp)
        ) {
            item { NexHeaderBar("支付", onBack) }
            item {
                Column(modifier = Modifier.padding(NexSpace.s12)) {
                    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(0.dp), color = nexPanel) {
                        Column(modifier = Modifier.padding(18.dp)) {
                            Text("订购套餐", color = nexMuted2, fontSize = 13.sp)
                            Text(plan.price, color = nexText, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                            Text("含 ${plan.totalMinutes} 分钟 AI 通话", color = nexText, fontSize = 16.sp)
                            Text("可勾选自动续费，到期后自动扣款续订。", color = nexMuted2, fontSize = 13.sp)
                        }
                    }
                }
            }
            item {
                Column(modifier = Modifier.padding(horizontal = NexSpace.s12, vertical = NexSpace.s12)) {
                    Surface(modifier = Modifier.fillMaxWidth(), color = nexPanel) {
                        Row(modifier = Modifier.padding(horizontal = 18.dp, vertical = NexSpace.s16), verticalAlignment = Alignment.CenterVertically) {
                            // The check shows autoRenew exactly as passed in; a toggle calls
                            // onToggleAutoRenew, and the box changes only once the caller
                            // recomposes this screen with the new value.
                            NexRoundCheck(autoRenew, onToggleAutoRenew)
                            Column(modifier = Modifier.weight(1f)) {
                                Text("自动续费", color = nexText, fontSize = 17.sp)
                                Text("勾选后套餐到期自动续费", color = nexMuted2, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
            item {
                Column(modifier = Modifier.padding(horizontal = NexSpace.s12)) {
                    // Choosing a method also clears status, so a message naming the previously
                    // chosen method does not stay on screen.
                    PaymentMethod("微信支付", method == 0, nexGreen) { method = 0; status = "" }
                    PaymentMethod("支付宝支付", method == 1, Color(0xFF1677FF)) { method = 1; status = "" }
                    if (status.isNotEmpty()) {
                        Text(status, modifier = Modifier.padding(horizontal = 18.dp, vertical = NexSpace.s12), color = nexGreen, fontSize = 14.sp)
                    }
                }
            }
        }
        // Declared after the LazyColumn so it draws on top of it; the 0.96 alpha lets a little of
        // the list show through the bar.
        Surface(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(), color = nexPanel.copy(alpha = 0.96f), border = BorderStroke(0.5.dp, Color(0xFFDCDCDC))) {
            Row(modifier = Modifier.padding(horizontal = 18.dp, vertical = NexSpace.s16), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("应付金额", color = nexMuted2, fontSize = 12.sp)
                    Text(plan.amount, color = nexText, fontSize = 16.sp)
                }
                // Confirm only calls pay(), which sets status; the resulting message then appears
                // below the method rows.
                Button(
                    onClick = { pay() },
                    shape = RoundedCornerShape(NexRadius.sm),
                    colors = ButtonDefaults.buttonColors(containerColor = nexGreen)
                ) { Text("确认支付") }
            }
        }
    }
}

/**
 * Draws one method row: a coloured square with a ¥ mark, the label taking the remaining width, and
 * a round indicator; the whole Surface is clickable, so a tap anywhere on the row calls onClick.
 */
@Composable
private fun PaymentMethod(label: String, isActive: Boolean, color: Color, onClick: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), color = nexPanel) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = NexSpace.s16),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(modifier = Modifier.size(34.dp), shape = RoundedCornerShape(NexRadius.sm), color = color) {
                Text("¥", modifier = Modifier.wrapContentSize(Alignment.Center), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(NexSpace.s12))
            Text(label, modifier = Modifier.weight(1f), color = nexText, fontSize = 17.sp)
            // Active rows get a filled green circle with no border, inactive rows a transparent
            // circle with a grey outline.
            Surface(
                modifier = Modifier.size(24.dp),
                shape = CircleShape,
                color = if (isActive) nexGreen else Color.Transparent,
                border = if (!isActive) BorderStroke(1.5.dp, Color(0xFFD6D6D6)) else null
            ) {
                // Inactive rows show an empty string, so the circle keeps the same size whether or
                // not it is ticked.
                Text(if (isActive) "✓" else "", modifier = Modifier.wrapContentSize(Alignment.Center), color = Color.White, fontSize = 11.sp)
            }
        }
    }
}
