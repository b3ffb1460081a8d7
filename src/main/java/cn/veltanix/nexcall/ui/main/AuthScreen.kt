/*
 * Renders a stateless login form. Every field value, the enterprise-mode flag and the status
 * message arrive as parameters, and each edit or tap goes back through a callback, so the caller
 * owns all state and must pass updated values back for typing to appear. The list has three items
 * in order: a header, a panel of input rows built by AuthField, and an action column. The
 * showEnterpriseLogin flag does two things at once: it adds the enterprise-code row and hides the
 * link that calls onShowEnterpriseLogin, so that link can only switch the mode on.
 */
package cn.veltanix.nexcall.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.veltanix.nexcall.theme.nexDark
import cn.veltanix.nexcall.theme.nexGreen
import cn.veltanix.nexcall.theme.nexMuted2
import cn.veltanix.nexcall.theme.nexPanel
import cn.veltanix.nexcall.theme.nexText
import cn.veltanix.nexcall.theme.NexRadius
import cn.veltanix.nexcall.theme.NexSpace
import cn.veltanix.nexcall.ui.components.nexFilledFieldColors

/**
 * No input is checked here, and onSubmitLogin takes no arguments, so the caller must read the
 * tenant code, account and password from the state it already holds.
 */
@Composable
fun LoginScreen(
    loginTenantCode: String,
    loginUsername: String,
    loginPassword: String,
    showEnterpriseLogin: Boolean,
    authStatus: String?,
    onUpdateTenantCode: (String) -> Unit,
    onUpdateUsername: (String) -> Unit,
    onUpdatePassword: (String) -> Unit,
    onShowEnterpriseLogin: () -> Unit,
    onSubmitLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A lazy list lets the form scroll when the keyboard or a short screen leaves too little
    // height; with zero spacing, each item's own padding sets the gaps.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(NexSpace.s16),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        item {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    NexCallMark(size = 28.dp)
                    Spacer(modifier = Modifier.width(NexSpace.s10))
                    Text(text = "Nex Call", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                }
                Text(
                    text = "登录后自动同步客户端已启用服务",
                    color = Color(0xFF72787F),
                    fontSize = 12.sp,
                )
            }
        }

        item {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(0.dp),
                color = nexPanel,
            ) {
                Column {
                    // The enterprise-code row appears above the account row only in enterprise
                    // mode, so the account and password rows move down when it is added.
                    if (showEnterpriseLogin) {
                        AuthField("企业编码", loginTenantCode, "请输入企业编码", onValueChange = onUpdateTenantCode)
                    }
                    AuthField("账号", loginUsername, "请输入账号", onValueChange = onUpdateUsername)
                    // With secure = true the password is masked only on screen; onUpdatePassword
                    // still receives the plain text the user typed.
                    AuthField("密码", loginPassword, "请输入密码", secure = true, onValueChange = onUpdatePassword)
                }
            }
        }

        item {
            Column(
                modifier = Modifier.padding(horizontal = NexSpace.s24, vertical = NexSpace.s24),
                verticalArrangement = Arrangement.spacedBy(NexSpace.s12),
            ) {
                Button(
                    onClick = onSubmitLogin,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),

                    shape = RoundedCornerShape(NexRadius.sm),
                    colors = ButtonDefaults.buttonColors(containerColor = nexGreen),
                ) {
                    Text("登录", color = nexDark, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }

                // When enterprise mode is on, this link is removed and nothing else on this screen
                // turns the mode off again.
                if (!showEnterpriseLogin) {
                    TextButton(
                        onClick = onShowEnterpriseLogin,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    ) {
                        Text("企业入驻/新建企业", color = nexText)
                    }
                }
                // isNullOrBlank hides the line for null, empty and whitespace-only messages, and
                // after this check Kotlin smart-casts authStatus to a non-null String for Text.
                if (!authStatus.isNullOrBlank()) {
                    Text(
                        text = authStatus,
                        modifier = Modifier.fillMaxWidth(),
                        color = nexGreen,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                    )
                }
            }
        }
    }
}

/**
 * Draws one labelled input row. The label column has a fixed 78.dp width, so the text fields in
 * every row start at the same left edge.
 */
@Composable
private fun AuthField(
    label: String,
    value: String,
    placeholder: String,
    secure: Boolean = false,
    onValueChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = NexSpace.s12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.width(78.dp),
            color = nexText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
        // The field shows whatever value it is given and only reports edits through onValueChange.
        // If the caller does not store the new text and pass it back as value, the field keeps
        // showing the old text.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            singleLine = true,
            placeholder = { Text(placeholder, color = nexMuted2, fontSize = 17.sp) },
            visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
            colors = nexFilledFieldColors(),
        )
    }
}
