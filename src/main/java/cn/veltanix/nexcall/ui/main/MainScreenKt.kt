package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.theme.nexDanger
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexPanel
import cn.veltanix.nexcall.theme.nexText
import cn.veltanix.nexcall.ui.components.NexHeaderBar

// Profile screen: a lazy list holding the header bar, the avatar row,
// the account info card, a spacer and the login or logout action.
@Composable
private fun ProfileScreen(
    contactName: String,
    accountLoginName: String,
    contactPhone: String,
    companyName: String,
    isLoggedIn: Boolean,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onLogin: () -> Unit,
) {
    // Zero padding lets each panel Surface reach the list edges. Gaps come only from the spacer
    // item.
    LazyColumn(contentPadding = PaddingValues(0.dp)) {
        item {
            NexHeaderBar("个人资料", onBack)
        }
        item {
            Surface(modifier = Modifier.fillMaxWidth(), color = nexPanel) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = NexSpace.s16),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the label take the free width, which pushes the avatar to
                    // the row's end.
                    Text(
                        text = "头像",
                        color = nexText,
                        fontSize = 17.sp,
                        modifier = Modifier.weight(1f),
                    )
                    AccountAvatar(contactName, null, 58)
                }
            }
        }
        item {
            Surface(modifier = Modifier.fillMaxWidth(), color = nexPanel) {
                Column {
                    // The fields appear in this fixed order inside one panel, each fed straight
                    // from the parameters.
                    ProfileInfoField(
                        label = "账号",
                        value = accountLoginName,
                    )
                    ProfileInfoField(
                        label = "姓名",
                        value = contactName,
                    )
                    ProfileInfoField(
                        label = "号码",
                        value = contactPhone,
                    )
                    ProfileInfoField(
                        label = "公司",
                        value = companyName,
                    )
                }
            }
        }
        item {
            // This separates the info card from the action row below it.
            SettingsSectionSpacer()
        }
        item {
            // The click handler, label and colour all read isLoggedIn, so one row acts as logout
            // when signed in and login otherwise. A change in isLoggedIn recomposes the row with
            // the matching handler.
            Surface(
                modifier = Modifier.fillMaxWidth().clickable(onClick = if (isLoggedIn) onLogout else onLogin),
                color = nexPanel,
            ) {
                Text(
                    text = if (isLoggedIn) "退出登录" else "登录",
                    modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
                    color = if (isLoggedIn) nexDanger else nexGreen,
                    fontSize = 17.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
