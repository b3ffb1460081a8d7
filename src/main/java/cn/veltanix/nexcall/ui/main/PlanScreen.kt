/*
 * Renders a plan-selection screen from the fixed NEX_PLANS list: a summary card for the plan at
 * selectedPlanIndex, one tappable PlanOption row per plan, an auto-renew checkbox, and a bottom
 * bar showing the chosen plan with a pay button. The screen keeps no state of its own. The caller
 * owns the selected index and the auto-renew flag and passes them in, and taps go back out through
 * onSelectPlan, onToggleAutoRenew, onBack and onPayment. The display therefore changes only when
 * the caller recomposes it with new values. The scrolling list and the bottom bar share one Box,
 * with the bar drawn over the list's lower edge.
 */
package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.theme.NexGreen
import cn.veltanix.nexcall.theme.NexMuted
import cn.veltanix.nexcall.theme.NexMuted2
import cn.veltanix.nexcall.theme.NexPanel
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.NexText
import cn.veltanix.nexcall.ui.components.NexHeaderBar
import cn.veltanix.nexcall.ui.components.NexRoundCheck

/**
 * Plans are identified everywhere by their position in this list, so reordering or inserting
 * entries changes which plan a given selectedPlanIndex refers to. Each entry is read for its price
 * label, total minutes and tag.
 */
val NEX_PLANS = listOf(
    NexPlan("10元/月", 20, "轻量使用"),
    NexPlan("20元/月", 50, "当前套餐"),
    NexPlan("50元/月", 150, "高频通话"),
)

@Composable
fun PlanScreen(
    selectedPlanIndex: Int,
    autoRenew: Boolean,
    onSelectPlan: (Int) -> Unit,
    onToggleAutoRenew: (Boolean) -> Unit,
    onBack: () -> Unit,
    onPayment: () -> Unit,
) {
    // selectedPlanIndex must lie within NEX_PLANS (0 to 2 here), or List indexing throws
    // IndexOutOfBoundsException. The summary card and the bottom bar both read this one plan, so
    // they always show the same selection.
    val plan = NEX_PLANS[selectedPlanIndex]

    Box(modifier = Modifier.fillMaxSize()) {
        // The 100.dp bottom content padding adds space after the last item, so the auto-renew row
        // can scroll out from under the bottom bar overlaid in the same Box.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 100.dp),
        ) {
            item {
                NexHeaderBar("套餐", onBack)
            }
            item {
                Column(
                    modifier = Modifier.padding(NexSpace.s12),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // This summary card shows the selected plan's price and minutes, then a row of
                    // expiry, used and remaining figures. Each of those three columns has weight
                    // 1f, so they split the row width into equal thirds.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(NexRadius.md),
                        color = Color(0xFFF7FFF9),
                        border = BorderStroke(1.dp, Color(0xFFBDEECF)),
                    ) {
                        Column(modifier = Modifier.padding(18.dp)) {
                            Text("当前套餐", color = NexMuted, fontSize = 13.sp)
                            Text(plan.price, color = NexText, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                            Text("含 ${plan.totalMinutes} 分钟 AI 通话", color = NexText, fontSize = 16.sp)
                            Spacer(modifier = Modifier.height(NexSpace.s16))
                            Row(modifier = Modifier.fillMaxWidth()) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("到期日期", color = NexMuted, fontSize = 12.sp)
                                    Text("2026-07-14", color = NexText, fontSize = 14.sp)
                                }
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("已使用", color = NexMuted, fontSize = 12.sp)
                                    Text("12 分钟", color = NexText, fontSize = 14.sp)
                                }
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("剩余", color = NexMuted, fontSize = 12.sp)
                                    // Remaining minutes are the plan total minus the 12 shown as
                                    // used, clamped so they never go negative. The 50-minute plan
                                    // shows 38, the 20-minute plan shows 8, and any total under 12
                                    // would show 0.
                                    Text("${(plan.totalMinutes - 12).coerceAtLeast(0)} 分钟", color = NexText, fontSize = 14.sp)
                                }
                            }
                            Spacer(modifier = Modifier.height(NexSpace.s12))
                            // This label and the chip beside it are fixed text and do not read
                            // autoRenew; only the checkbox further down reflects that flag.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("续费方式：自动", color = NexMuted, fontSize = 13.sp)
                                Spacer(modifier = Modifier.width(NexSpace.s12))
                                // A 999.dp corner radius is larger than half the chip's height, so
                                // the shape renders as a pill with fully rounded ends.
                                Surface(
                                    shape = RoundedCornerShape(999.dp),
                                    color = NexPanel,
                                    border = BorderStroke(1.dp, NexGreen.copy(alpha = 0.28f)),
                                ) {
                                    Text("自动续费", modifier = Modifier.padding(horizontal = NexSpace.s12, vertical = 6.dp),
                                        color = NexText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }
            item {
                Column(
                    modifier = Modifier.padding(horizontal = NexSpace.s12),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each row's lambda captures its own index, so a tap reports that row's
                    // position to onSelectPlan. The row whose index equals selectedPlanIndex is
                    // drawn as active.
                    NEX_PLANS.forEachIndexed { index, p ->
                        PlanOption(
                            name = p.price,
                            desc = "含 ${p.totalMinutes} 分钟 AI 通话",
                            tag = p.tag,
                            isActive = index == selectedPlanIndex,
                            onClick = { onSelectPlan(index) },
                        )
                    }
                }
            }
            item {
                Column(
                    modifier = Modifier.padding(horizontal = NexSpace.s12, vertical = NexSpace.s12),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Surface(modifier = Modifier.fillMaxWidth(), color = NexPanel) {
                        Row(
                            modifier = Modifier.padding(horizontal = 18.dp, vertical = NexSpace.s16),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // NexRoundCheck receives autoRenew and is handed onToggleAutoRenew
                            // directly. Its shown state comes only from autoRenew, so it changes
                            // once the caller passes a new value back in.
                            NexRoundCheck(autoRenew, onToggleAutoRenew)
                            Column(modifier = Modifier.weight(1f)) {
                                Text("自动续费", color = NexText, fontSize = 17.sp)
                                Text("可选项，勾选后套餐到期自动续费", color = NexMuted2, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
        // Bottom bar
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            color = NexPanel.copy(alpha = 0.96f),
            border = BorderStroke(0.5.dp, Color(0xFFDCDCDC)),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = NexSpace.s16),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets this text column take all the width the button leaves, which
                // pushes the button to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text("已选择", color = NexMuted2, fontSize = 12.sp)
                    Text(
                        "${plan.price} · ${plan.totalMinutes}分钟 AI 通话",
                        color = NexText,
                        fontSize = 16.sp,
                    )
                }
                // onPayment is called with no arguments, so whatever handles it must read the
                // current plan and auto-renew choice from the caller's own state.
                Button(
                    onClick = onPayment,
                    shape = RoundedCornerShape(NexRadius.sm),
                    colors = ButtonDefaults.buttonColors(containerColor = NexGreen),
                ) {
                    Text("前往支付", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Draws one selectable plan row whose whole Surface is clickable. isActive only switches colours:
 * a green tag and a filled green circle when active, a muted tag and an outlined transparent
 * circle otherwise.
 */
@Composable
private fun PlanOption(name: String, desc: String, tag: String, isActive: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        color = NexPanel,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = NexSpace.s16),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the name and description the spare width, so the tag and circle line
            // up at the right edge across all rows.
            Column(modifier = Modifier.weight(1f)) {
                Text(name, color = NexText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(desc, color = NexMuted, fontSize = 13.sp)
            }
            Text(tag, color = if (isActive) NexGreen else NexMuted, fontSize = 13.sp)
            Spacer(modifier = Modifier.width(NexSpace.s12))
            // The white tick is drawn in every row; what changes is the fill behind it, green when
            // active, or transparent with a grey outline when not.
            Surface(
                modifier = Modifier.size(22.dp),
                shape = CircleShape,
                color = if (isActive) NexGreen else Color.Transparent,
                border = if (!isActive) BorderStroke(1.5.dp, Color(0xFFD6D6D6)) else null,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text("✓", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
