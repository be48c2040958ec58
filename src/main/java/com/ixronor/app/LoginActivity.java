/*
 * Runs the sign-in screen. The screen switches between password login and QQ-mailbox registration,
 * and it also offers QQ OpenSDK authorization. submit checks the form, then LoginTask posts it on
 * a worker thread and hands the server reply back to the UI thread, where a two-step code dialog,
 * an email-code screen or finishLogin follows. The QQ path runs through startQqLogin, the shared
 * listener, finishNativeQq and NativeQqLoginTask, with a QQ-number link dialog when the server
 * asks for one. Two flags hold shared state: registerMode picks the form and its limits, and
 * qqFinishingLogin keeps onResume and onNewIntent in step with a QQ authorization in flight.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private SessionManager session;
    private EditText username, password, email, inviteCode;
    private View qqEmailRow;
    private Button actionButton;
    private View qqLoginButton;
    private TextView qqLoginText;
    private TextView qqLoginStatus;
    private TextView switchMode, subtitle;
    private ProgressBar progress;
    /**
     * True while the form shows registration: the password is hidden, the QQ number and invite
     * fields are visible, and the username is capped at 10 instead of 15.
     */
    private boolean registerMode;

    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private Tencent qqTencent;
    /**
     * Set while a QQ authorization or its follow-up server call is pending. While it is set,
     * onResume leaves the loading state alone, and onNewIntent only forwards results while it is
     * true.
     */
    private boolean qqFinishingLogin;

    /**
     * One listener instance is handed to login, onActivityResult and handleResultData, so
     * whichever route the SDK uses to return lands in the same callbacks.
     */
    private final IUiListener qqLoginListener = new QqLoginListener();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_login);
        session = new SessionManager(this);
        // Update-check failures are swallowed so they cannot stop the login screen from opening.
        try { com.ixronor.app.AppUpdater.check(this); } catch (Throwable ignored) {}
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        email = findViewById(R.id.email);
        qqEmailRow = findViewById(R.id.qqEmailRow);
        inviteCode = findViewById(R.id.inviteCode);
        actionButton = findViewById(R.id.actionButton);
        qqLoginButton = findViewById(R.id.qqLoginButton);
        qqLoginText = findViewById(R.id.qqLoginText);
        qqLoginStatus = findViewById(R.id.qqLoginStatus);
        switchMode = findViewById(R.id.switchMode);
        subtitle = findViewById(R.id.subtitle);
        progress = findViewById(R.id.progress);

        // Starts at the login cap of 15; applyMode below resets it for the chosen mode.
        applyUsernameLimit(15);
        actionButton.setOnClickListener(new SubmitClickListener());
        switchMode.setOnClickListener(new SwitchModeClickListener());
        TextView forgot = findViewById(R.id.forgotPassword);
        forgot.setOnClickListener(new ForgotPasswordClickListener());
        qqLoginButton.setOnClickListener(new QqLoginClickListener());

        // Press effects are cosmetic, so any failure here is ignored.
        try {
            UiUtil.liquidPress(actionButton);
            UiUtil.liquidPress(switchMode);
            UiUtil.liquidPress(forgot);
            UiUtil.liquidPress(qqLoginButton);
        } catch (Throwable ignored) {}

        // A pending referral code pre-fills the invite field and forces register mode, so an
        // invited user lands straight on registration.
        String refCode = ReferralManager.pending(this);
        if (refCode.length() > 0) inviteCode.setText(refCode);
        applyMode(getIntent().getBooleanExtra("open_register", false) || refCode.length() > 0, false);
        // The SDK instance is created lazily by ensureQqTencent on the first QQ tap, not here.
        qqTencent = null;
        if (qqLoginText != null) qqLoginText.setText("QQ一键登录 / 注册");
        qqLoginStatus.setText("点击后打开官方QQ授权");
        qqLoginStatus.setTextColor(getResources().getColor(R.color.muted));
    }

    /**
     * Switches all mode-dependent UI in one place: the username cap, the button and switch texts,
     * the subtitle and which fields are visible. The subtitle's invite variant depends on the
     * invite field's content at the moment of switching, so text typed afterwards does not change
     * it until the next switch.
     */
    private void applyMode(boolean register, boolean animated) {
        registerMode = register;
        applyUsernameLimit(registerMode ? 10 : 15);
        actionButton.setText(registerMode ? "QQ邮箱一键注册" : "登录");
        subtitle.setText(registerMode
                ? (inviteCode.getText().toString().trim().length() > 0
                ? "输入QQ号接收验证码，验证后设置密码；邀请奖励会自动发放"
                : "输入QQ号，验证码会发送到 QQ号@qq.com；验证后再设置登录密码")
                : "登录后继续浏览社区、聊天和创作");
        switchMode.setText(registerMode ? "已有账户？直接登录" : "没有账户？立即注册");
        if (qqEmailRow != null) qqEmailRow.setVisibility(registerMode ? View.VISIBLE : View.GONE);
        password.setVisibility(registerMode ? View.GONE : View.VISIBLE);
        inviteCode.setVisibility(registerMode ? View.VISIBLE : View.GONE);
        // Reveal animations run only for switches the user makes; the first call from onCreate
        // passes false, so the screen opens without motion.
        if (animated) {
            if (qqEmailRow != null) Motion.reveal(qqEmailRow);
            Motion.reveal(inviteCode);
            Motion.reveal(password);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        try { com.ixronor.app.AppUpdater.resumePendingInstall(this); } catch (Throwable ignored) {}
        // Returning from the QQ app resumes this activity before the SDK callback arrives.
        // Resetting loading here would re-enable the form mid-authorization, and the flag prevents
        // that.
        if (!qqFinishingLogin) {
            try { setLoading(false); } catch (Throwable ignored) {}
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ OpenSDK login / API request codes
        if (requestCode == 11101 || requestCode == 10001) {
            // An exception from the SDK dispatch becomes a toast and a reset of the QQ state
            // instead of crashing the activity.
            try {
                Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
            } catch (Throwable t) {
                qqNativeError("QQ授权回调失败：" + safeThrowable(t));
            }
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Null intents, and intents that arrive while no QQ authorization is pending, are ignored,
        // so unrelated intents are not fed to the SDK.
        if (!qqFinishingLogin || intent == null) return;
        try { Tencent.handleResultData(intent, qqLoginListener); }
        catch (Throwable t) { qqNativeError("QQ授权返回失败：" + safeThrowable(t)); }
    }

    /**
     * Creates the SDK instance once and caches it in qqTencent, setting the permission-granted
     * flag first. If creation throws or yields null, it shows an error, leaves qqTencent null so
     * the next tap retries, and returns false.
     */
    private boolean ensureQqTencent() {
        if (qqTencent != null) return true;
        try {
            Tencent.setIsPermissionGranted(true);
            qqTencent = Tencent.createInstance(QQ_APP_ID, getApplicationContext());
            if (qqTencent == null) throw new IllegalStateException("Tencent.createInstance 返回空");
            return true;
        } catch (Throwable t) {
            qqTencent = null;
            qqNativeError("QQ OpenSDK 初始化失败：" + safeThrowable(t));
            return false;
        }
    }

    /**
     * Starts a fresh QQ authorization: it makes sure the SDK exists, checks that the QQ app is
     * installed, drops any valid session, then calls login with the get_user_info scope.
     */
    private void startQqLogin() {
        if (!ensureQqTencent()) return;
        try {
            // Without the QQ app the flow stops before any state changes, so the form stays
            // enabled.
            if (!qqTencent.isQQInstalled(this)) {
                qqNativeError("未检测到手机QQ，请先安装或更新QQ后再登录");
                return;
            }
            // 每次都打开官方QQ授权页，不复用旧 session。
            try { if (qqTencent.isSessionValid()) qqTencent.logout(getApplicationContext()); } catch (Throwable ignored) {}
            // The flag is raised before login so that onResume and onNewIntent, which may run as
            // the QQ app hands control back, treat the authorization as still in progress.
            qqFinishingLogin = true;
            setLoading(true);
            qqLoginStatus.setText("正在打开QQ官方授权……");
            qqTencent.login(this, "get_user_info", qqLoginListener);
        } catch (Throwable t) {
            // If login itself throws, the flag is dropped here and qqNativeError re-enables the
            // form.
            qqFinishingLogin = false;
            qqNativeError("无法打开QQ官方授权：" + safeThrowable(t));
        }
    }

    /**
     * Validates the SDK payload and hands the credentials to the server on a worker thread. Both
     * access_token and openid must be non-empty after trimming, and a missing expires_in is sent
     * as "0".
     */
    private void finishNativeQq(final JSONObject qqData) {
        final String accessToken = qqData.optString("access_token").trim();
        final String openId = qqData.optString("openid").trim();
        final String expiresIn = qqData.optString("expires_in", "0").trim();
        if (accessToken.length() == 0 || openId.length() == 0) {
            qqNativeError("QQ授权没有返回有效登录凭证");
            return;
        }
        // The flag is raised again because the listener cleared it in onComplete; it stays up
        // until NativeQqLoginSuccess or NativeQqLoginFailure runs.
        qqFinishingLogin = true;
        setLoading(true);
        qqLoginStatus.setText("正在完成QQ登录……");
        new Thread(new NativeQqLoginTask(accessToken, openId, expiresIn)).start();
    }

    /**
     * Asks once for the numeric QQ number when the server needs it to link an authorization to an
     * account, and carries the server ticket through to QqAccountLinkTask. A null or empty ticket
     * aborts with an error toast.
     */
    private void showQqNumberLinkDialog(final String ticket) {
        if (ticket == null || ticket.length() == 0) {
            qqNativeError("服务器没有返回QQ关联凭证");
            return;
        }
        final EditText qqInput = new EditText(this);
        qqInput.setHint("当前QQ号");
        qqInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        qqInput.setSingleLine(true);
        // Twelve characters is the longest QQ number the pattern in QqLinkDialogClickListener
        // accepts.
        qqInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        qqInput.setPadding(UiUtil.dp(this, 20), 0, UiUtil.dp(this, 20), 0);
        new AlertDialog.Builder(this)
                .setTitle("首次QQ登录")
                .setMessage("QQ授权只会返回账号标识，不会直接返回数字QQ号。请输入当前QQ号验证一次QQ邮箱；绑定成功后，以后点击QQ登录会直接进入原账号。")
                .setView(qqInput)
                .setNegativeButton("取消", null)
                .setPositiveButton("继续", new QqLinkDialogClickListener(qqInput, ticket))
                .show();
    }

    private void requestQqAccountLink(String ticket, String qqNumber) {
        setLoading(true);
        qqLoginStatus.setText("正在查找 " + qqNumber + "@qq.com 对应账号……");
        new Thread(new QqAccountLinkTask(ticket, qqNumber)).start();
    }

    /**
     * Shared exit for failures in the SDK stage: it clears the in-flight flag, re-enables the
     * form, restores the idle status text and shows the message. Each step is wrapped separately,
     * so a failure in one, such as a null view, does not skip the others.
     */
    private void qqNativeError(String message) {
        qqFinishingLogin = false;
        try { setLoading(false); } catch (Throwable ignored) {}
        try { if (qqLoginStatus != null) qqLoginStatus.setText("点击后打开官方QQ授权"); } catch (Throwable ignored) {}
        try { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
    }

    /**
     * Receives the SDK result. onComplete, onError and onCancel clear qqFinishingLogin first, so a
     * failure in a later step cannot leave the screen stuck in loading.
     */
    private final class QqLoginListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            qqFinishingLogin = false;
            // Only JSONObject payloads can be used; anything else, including null, ends the flow
            // as an error.
            if (!(response instanceof JSONObject)) {
                qqNativeError("QQ授权返回数据异常");
                return;
            }
            JSONObject data = (JSONObject) response;
            // Storing the token on the SDK instance is best effort. Failures are ignored, and
            // finishNativeQq still runs its own checks on the same data.
            try {
                if (qqTencent != null) {
                    String accessToken = data.optString("access_token", "");
                    String openId = data.optString("openid", "");
                    String expires = data.optString("expires_in", "0");
                    if (accessToken.length() > 0) qqTencent.setAccessToken(accessToken, expires);
                    if (openId.length() > 0) qqTencent.setOpenId(openId);
                }
            } catch (Throwable ignored) {}
            finishNativeQq(data);
        }

        @Override
        public void onError(UiError error) {
            qqFinishingLogin = false;
            // Builds the error text from the first non-blank field, preferring errorMessage over
            // errorDetail, and appends a non-zero code. For example, errorMessage " denied " with
            // errorCode -6 gives "QQ授权失败：denied（-6）".
            String message = "QQ授权失败";
            if (error != null) {
                if (error.errorMessage != null && error.errorMessage.trim().length() > 0) message += "：" + error.errorMessage.trim();
                else if (error.errorDetail != null && error.errorDetail.trim().length() > 0) message += "：" + error.errorDetail.trim();
                if (error.errorCode != 0) message += "（" + error.errorCode + "）";
            }
            qqNativeError(message);
        }

        @Override
        public void onCancel() {
            qqFinishingLogin = false;
            qqNativeError("已取消QQ登录");
        }

        /**
         * Warnings are ignored and leave the flow running.
         */
        @Override public void onWarning(int warning) {}
    }

    private final class QqLoginClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            startQqLogin();
        }
    }

    private final class QqLinkDialogClickListener implements android.content.DialogInterface.OnClickListener {
        private final EditText qqInput;
        private final String ticket;

        QqLinkDialogClickListener(EditText qqInput, String ticket) {
            this.qqInput = qqInput;
            this.ticket = ticket;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            String qqNumber = qqInput.getText().toString().trim();
            // The pattern allows 5 to 12 digits with no leading zero: "10001" passes, while
            // "01234" and "1234" fail. On failure only a toast appears and no request is sent.
            if (!qqNumber.matches("[1-9][0-9]{4,11}")) {
                Toast.makeText(LoginActivity.this, "请输入5–12位正确QQ号", Toast.LENGTH_LONG).show();
                return;
            }
            requestQqAccountLink(ticket, qqNumber);
        }
    }

    /**
     * Sends the link ticket and QQ number to the server off the UI thread, then posts either
     * outcome back with runOnUiThread.
     */
    private final class QqAccountLinkTask implements Runnable {
        private final String ticket;
        private final String qqNumber;

        QqAccountLinkTask(String ticket, String qqNumber) {
            this.ticket = ticket;
            this.qqNumber = qqNumber;
        }

        @Override
        public void run() {
            try {
                JSONObject input = new JSONObject();
                input.put("qq_link_ticket", ticket);
                input.put("qq_number", qqNumber);
                final JSONObject result = ApiClient.postJson("qq_login_link_request.php", input, null);
                runOnUiThread(new QqAccountLinkSuccess(result));
            } catch (final Exception ex) {
                runOnUiThread(new QqAccountLinkFailure(ex));
            }
        }

        private final class QqAccountLinkSuccess implements Runnable {
            private final JSONObject result;

            QqAccountLinkSuccess(JSONObject result) {
                this.result = result;
            }

            @Override
            public void run() {
                setLoading(false);
                qqLoginStatus.setText("点击后打开官方QQ授权");
                Toast.makeText(LoginActivity.this, result.optString("message", "验证码已发送"), Toast.LENGTH_LONG).show();
                // The server reply carries what EmailCodeActivity needs to continue the mailbox
                // verification that completes the link.
                startActivity(EmailCodeActivity.fromResponse(LoginActivity.this, result, false));
            }
        }

        private final class QqAccountLinkFailure implements Runnable {
            private final Exception ex;

            QqAccountLinkFailure(Exception ex) {
                this.ex = ex;
            }

            @Override
            public void run() {
                setLoading(false);
                qqLoginStatus.setText("点击后打开官方QQ授权");
                Toast.makeText(LoginActivity.this, UiUtil.safe(ex), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exchanges the QQ credentials with the server, along with device details and any pending
     * referral code, then posts the outcome to the UI thread.
     */
    private final class NativeQqLoginTask implements Runnable {
        private final String accessToken;
        private final String openId;
        private final String expiresIn;

        NativeQqLoginTask(String accessToken, String openId, String expiresIn) {
            this.accessToken = accessToken;
            this.openId = openId;
            this.expiresIn = expiresIn;
        }

        @Override
        public void run() {
            try {
                JSONObject input = new JSONObject();
                input.put("access_token", accessToken);
                input.put("openid", openId);
                input.put("expires_in", expiresIn);
                input.put("device_id", DeviceIdentity.id(LoginActivity.this));
                input.put("device_name", DeviceIdentity.name());
                // The pending referral is normalized first; if that yields an empty string, no
                // invite_code key is sent.
                String invite = ReferralManager.normalize(ReferralManager.pending(LoginActivity.this));
                if (invite.length() > 0) input.put("invite_code", invite);
                final JSONObject result = ApiClient.postJson("qq_login_native.php", input, null);
                runOnUiThread(new NativeQqLoginSuccess(result));
            } catch (final Exception ex) {
                runOnUiThread(new NativeQqLoginFailure(ex));
            }
        }

        private final class NativeQqLoginSuccess implements Runnable {
            private final JSONObject result;

            NativeQqLoginSuccess(JSONObject result) {
                this.result = result;
            }

            @Override
            public void run() {
                qqFinishingLogin = false;
                setLoading(false);
                qqLoginStatus.setText("点击后打开官方QQ授权");
                // link_required means the server has not matched the authorization to an account,
                // so the user is asked for the QQ number. Otherwise, created tells finishLogin to
                // clear the stored referral for a new account.
                if (result.optBoolean("link_required", false)) {
                    showQqNumberLinkDialog(result.optString("qq_link_ticket"));
                } else {
                    finishLogin(result, result.optBoolean("created", false));
                }
            }
        }

        private final class NativeQqLoginFailure implements Runnable {
            private final Exception ex;

            NativeQqLoginFailure(Exception ex) {
                this.ex = ex;
            }

            @Override
            public void run() {
                qqFinishingLogin = false;
                setLoading(false);
                qqLoginStatus.setText("点击后打开官方QQ授权");
                Toast.makeText(LoginActivity.this, UiUtil.safe(ex), Toast.LENGTH_LONG).show();
            }
        }
    }

    private final class ForgotPasswordClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            startActivity(new Intent(LoginActivity.this, PasswordRecoveryActivity.class));
        }
    }

    private final class SwitchModeClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            // Flips between modes with animation. Field contents stay, but applyMode may trim the
            // username when the cap drops to 10.
            applyMode(!registerMode, true);
        }
    }

    private final class SubmitClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            submit();
        }
    }

    /**
     * Checks run in this order: username present, length within the mode's cap, allowed
     * characters, then the QQ number when registering or a password of at least 8 characters when
     * logging in, then the invite code. The first failing check shows a toast and returns without
     * sending a request.
     */
    private void submit() {
        String user = username.getText().toString().trim();
        String pass = password.getText().toString();
        // The mode is copied so that every check below and the request use the same value.
        boolean registering = registerMode;
        final int maxUsername = registering ? 10 : 15;
        // Length counts code points, so "张三abc" counts as 5. An 11-character username passes login
        // but fails registration, whose cap is 10.
        int usernameLength = usernameLength(user);
        if (usernameLength == 0) {
            Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
            return;
        }
        if (usernameLength > maxUsername) {
            Toast.makeText(this, registering ? "用户名最多10个字符" : "用户名最多15个字符", Toast.LENGTH_SHORT).show();
            return;
        }
        // Allowed characters are ASCII letters, digits, underscore and the CJK range 4E00 to 9FA5;
        // spaces and other punctuation fail.
        if (!user.matches("[A-Za-z0-9_\u4e00-\u9fa5]+")) {
            Toast.makeText(this, "用户名只能使用中文、字母、数字或下划线", Toast.LENGTH_SHORT).show();
            return;
        }
        final String qqNumber = registering ? email.getText().toString().trim() : "";
        final String qqEmail = registering ? qqNumber + "@qq.com" : "";
        if (registering) {
            if (!qqNumber.matches("[1-9][0-9]{4,11}")) {
                Toast.makeText(this, "请输入5–12位正确QQ号", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (pass.length() < 8) {
            Toast.makeText(this, "密码至少8位", Toast.LENGTH_SHORT).show();
            return;
        }
        String rawInvite = inviteCode.getText().toString().trim();
        String invite = ReferralManager.normalize(rawInvite);
        // A non-empty invite that normalizes to nothing is rejected only when registering. In
        // login mode the invite is not checked, and LoginTask does not send it.
        if (registering && rawInvite.length() > 0 && invite.length() == 0) {
            Toast.makeText(this, "邀请码格式不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        // A valid invite is stored before the request, and finishLogin clears it after a
        // successful registration.
        if (registering && invite.length() > 0) ReferralManager.save(this, invite);
        performLogin(user, pass, qqEmail, registering, "", invite);
    }

    /**
     * Disables the form and runs the request on a worker thread. totp is empty on the first
     * attempt and holds the dialog's code on a retry.
     */
    private void performLogin(final String user, final String pass, final String qqEmail, final boolean registering, final String totp, final String invite) {
        setLoading(true);
        new Thread(new LoginTask(user, registering, pass, qqEmail, invite, totp)).start();
    }

    /**
     * The listener keeps the first attempt's credentials, so the retry sends the same username,
     * password and mailbox plus the code.
     */
    private void showTotpDialog(final String user, final String pass, final String qqEmail, final boolean registering) {
        final EditText code = new EditText(this);
        code.setHint("身份验证器中的6位动态码");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setPadding(UiUtil.dp(this,20),0,UiUtil.dp(this,20),0);
        new AlertDialog.Builder(this).setTitle("两步验证")
                .setMessage("此账号已开启两步验证，请输入动态码。")
                .setView(code)
                .setPositiveButton("验证并登录", new TotpDialogClickListener(code, user, pass, qqEmail, registering))
                .setNegativeButton("取消", null).show();
    }

    /**
     * Builds the request body for the mode and picks the endpoint: register.php for registration,
     * or the signed login_secure.php call for login.
     */
    private final class LoginTask implements Runnable {
        private final String user;
        private final boolean registering;
        private final String pass;
        private final String qqEmail;
        private final String invite;
        private final String totp;
        LoginTask(String user, boolean registering, String pass, String qqEmail, String invite, String totp) {
            this.user = user; this.registering = registering; this.pass = pass; this.qqEmail = qqEmail; this.invite = invite; this.totp = totp;
        }
        @Override public void run() {
            try {
                JSONObject input = new JSONObject();
                input.put("username", user);
                // Login sends the password; registration sends the mailbox and QQ number instead,
                // since in that mode the password field is hidden.
                if (!registering) input.put("password", pass);
                if (registering) {
                    input.put("email", qqEmail);
                    input.put("qq_number", email.getText().toString().trim());
                    if (invite.length() > 0) input.put("invite_code", invite);
                }
                // The code key is sent only on a retry from the two-step dialog.
                if (totp.length() > 0) input.put("totp_code", totp);
                input.put("device_id", DeviceIdentity.id(LoginActivity.this));
                input.put("device_name", DeviceIdentity.name());
                input.put("client_capability", DeviceIdentity.capability());
                JSONObject result = registering
                        ? ApiClient.postJson("register.php", input, null)
                        : ApiClient.postJsonSigned("login_secure.php", input, null, "login");
                runOnUiThread(new LoginSuccess(result, user, pass, qqEmail, registering));
            } catch (final Exception ex) {
                runOnUiThread(new LoginFailure(ex));
            }
        }

        private final class LoginSuccess implements Runnable {
            private final JSONObject result;
            private final String user;
            private final String pass;
            private final String qqEmail;
            private final boolean registering;

            LoginSuccess(JSONObject result, String user, String pass, String qqEmail, boolean registering) {
                this.result = result;
                this.user = user;
                this.pass = pass;
                this.qqEmail = qqEmail;
                this.registering = registering;
            }

            /**
             * Loading ends before the reply is branched on. totp_required reopens the code dialog,
             * verification_required hands off to EmailCodeActivity, and any other reply is treated
             * as a completed login.
             */
            @Override public void run() {
                setLoading(false);
                if (result.optBoolean("totp_required", false)) {
                    showTotpDialog(user, pass, qqEmail, registering);
                } else if (result.optBoolean("verification_required", false)) {
                    startActivity(EmailCodeActivity.fromResponse(LoginActivity.this, result, false));
                } else {
                    finishLogin(result, registering);
                }
            }
        }

        private final class LoginFailure implements Runnable {
            private final Exception ex;

            LoginFailure(Exception ex) {
                this.ex = ex;
            }

            /**
             * The error is shown through UiUtil.safe and the form is re-enabled for another try.
             */
            @Override public void run() {
                setLoading(false);
                Toast.makeText(LoginActivity.this, UiUtil.safe(ex), Toast.LENGTH_LONG).show();
            }
        }
    }

    private final class TotpDialogClickListener implements android.content.DialogInterface.OnClickListener {
        private final EditText code;
        private final String user;
        private final String pass;
        private final String qqEmail;
        private final boolean registering;

        TotpDialogClickListener(EditText code, String user, String pass, String qqEmail, boolean registering) {
            this.code = code;
            this.user = user;
            this.pass = pass;
            this.qqEmail = qqEmail;
            this.registering = registering;
        }

        /**
         * Only the length is checked here; the number input type steers entry toward digits.
         */
        @Override public void onClick(android.content.DialogInterface dialog, int which) {
            String totpCode = code.getText().toString().trim();
            if (totpCode.length() != 6) {
                Toast.makeText(LoginActivity.this, "请输入6位动态码", Toast.LENGTH_SHORT).show();
                return;
            }
            // The invite is read from the field and normalized again at this moment, not taken
            // from the first attempt.
            performLogin(user, pass, qqEmail, registering, totpCode, ReferralManager.normalize(inviteCode.getText().toString()));
        }
    }


    private int usernameLength(String value) {
        // Null counts as 0, so submit treats it like an empty name.
        return value == null ? 0 : value.codePointCount(0, value.length());
    }

    /**
     * Needs both a user object and a non-empty token; if either is missing, a toast appears,
     * nothing is saved and the user stays on this screen.
     */
    private void finishLogin(JSONObject result, boolean registered) {
        JSONObject user = result.optJSONObject("user");
        String token = result.optString("token", "");
        if (user == null || token.length() == 0) {
            Toast.makeText(this, "服务器没有返回登录信息，请检查服务端是否已更新", Toast.LENGTH_LONG).show();
            return;
        }
        session.save(token, user);
        if (registered) ReferralManager.clear(this);
        MessagePollService.start(this);
        String message = result.optString("message", "");
        if (message.length() > 0) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        // A group link from the launching intent takes precedence over one stored in preferences.
        // If either is present, the user goes to GroupShareJoinActivity instead of MainActivity.
        String groupToken = getIntent().getStringExtra("group_token");
        if (groupToken == null || groupToken.length() == 0) {
            groupToken = getSharedPreferences("deep_links", MODE_PRIVATE).getString("pending_group_token", "");
        }
        Intent main = new Intent(this,
                groupToken.length() > 0 ? GroupShareJoinActivity.class : MainActivity.class);
        // The post id is forwarded only when there is no group link. For example, a pending group
        // token plus post id 42 opens the group screen, drops the post id and leaves
        // pending_post_id in preferences.
        int postId = getIntent().getIntExtra("open_post_id", 0);
        if (postId <= 0) {
            postId = getSharedPreferences("deep_links", MODE_PRIVATE).getInt("pending_post_id", 0);
        }
        if (postId > 0 && groupToken.length() == 0) {
            main.putExtra("open_post_id", postId);
            // Pending deep-link entries are removed once forwarded, so they are not replayed on
            // the next login.
            getSharedPreferences("deep_links", MODE_PRIVATE).edit().remove("pending_post_id").apply();
        }
        if (groupToken.length() > 0) {
            main.putExtra("group_token", groupToken);
            getSharedPreferences("deep_links", MODE_PRIVATE).edit().remove("pending_group_token").apply();
        }
        // Clearing the task removes this screen from the back stack, so Back from the next screen
        // does not return here.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(main);
        finish();
    }

    /**
     * Turns the progress indicator and the form's inputs and buttons on or off together. If the
     * animation helper throws, the bar's visibility is set directly, and each view is null-checked
     * so a missing one does not stop the rest.
     */
    private void setLoading(boolean loading) {
        try { Motion.animateLoading(progress, loading); } catch (Throwable ignored) { if (progress != null) progress.setVisibility(loading ? View.VISIBLE : View.GONE); }
        if (actionButton != null) actionButton.setEnabled(!loading);
        if (qqLoginButton != null) qqLoginButton.setEnabled(!loading);
        if (switchMode != null) switchMode.setEnabled(!loading);
        if (email != null) email.setEnabled(!loading);
        if (inviteCode != null) inviteCode.setEnabled(!loading);
        if (username != null) username.setEnabled(!loading);
        if (password != null) password.setEnabled(!loading);
    }

    /**
     * Replaces the length filter and trims any longer text already present, keeping the cursor at
     * the end. The filter and this trim count UTF-16 chars, so a 12-character name becomes its
     * first 10 on switching to registration.
     */
    private void applyUsernameLimit(int maxLength) {
        username.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        username.setHint("用户名");
        String value = username.getText().toString();
        if (value.length() > maxLength) {
            username.setText(value.substring(0, maxLength));
            username.setSelection(username.length());
        }
    }

    /**
     * Produces a message for a toast: the trimmed message, or the class's simple name when the
     * message is null or blank, or a fixed text for a null throwable.
     */
    private static String safeThrowable(Throwable t) {
        if (t == null) return "未知错误";
        String message = t.getMessage();
        return message == null || message.trim().length() == 0 ? t.getClass().getSimpleName() : message.trim();
    }
}
