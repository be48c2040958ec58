/*
 * Runs the verification-code screen for new-device login, email enrollment, email binding,
 * registration and QQ account linking. onCreate reads the flow name, challenge id, masked address
 * and two flags from the launching Intent (as fromResponse builds it), and renderFlow then chooses
 * which input boxes and texts to show. Each button starts a worker thread that posts JSON to an
 * endpoint picked from flow and secureLoginFlow. The response goes to a Runnable run on the UI
 * thread, or to ShowErrorTask if the request throws. setLoading(true) before each request and
 * setLoading(false) on every result or error path lock and then unlock the send, verify and resend
 * controls.
 */
package com.ixronor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class EmailCodeActivity extends BaseActivity {
    private SessionManager session;
    /**
     * Flow name that selects the layout, the texts and both endpoints. It is read again by the
     * worker tasks and is changed to "email_enroll_code" after an enrollment code has been sent.
     */
    private String flow;
    /**
     * Challenge id sent with every request. When it is empty, resend() does nothing.
     */
    private String challengeId;
    private String maskedEmail;
    /**
     * When true, a successful verify finishes with RESULT_OK instead of starting a session,
     * whatever the flow is.
     */
    private boolean bindingFlow;
    /**
     * Switches requests to ApiClient.postJsonSigned and picks the _secure endpoint variants for
     * the enroll-code and default login flows.
     */
    private boolean secureLoginFlow;

    private LinearLayout emailBox;
    private LinearLayout codeBox;
    private LinearLayout passwordBox;
    private EditText email;
    private EditText code;
    private EditText newPassword;
    private EditText confirmPassword;
    private Button sendButton;
    private Button verifyButton;
    private TextView title;
    private TextView subtitle;
    private TextView resend;
    private ProgressBar progress;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_code);
        session = new SessionManager(this);
        flow = getIntent().getStringExtra("flow");
        challengeId = getIntent().getStringExtra("challenge_id");
        maskedEmail = getIntent().getStringExtra("masked_email");
        bindingFlow = getIntent().getBooleanExtra("binding_flow", false);
        secureLoginFlow = getIntent().getBooleanExtra("secure_login", false);
        // Missing extras fall back to the plain login flow with an empty challenge id and masked
        // address, so the rest of the class never has to check these strings for null.
        if (flow == null) flow = "login";
        if (challengeId == null) challengeId = "";
        if (maskedEmail == null) maskedEmail = "";

        emailBox = (LinearLayout) findViewById(R.id.emailBox);
        codeBox = (LinearLayout) findViewById(R.id.codeBox);
        passwordBox = (LinearLayout) findViewById(R.id.passwordBox);
        email = (EditText) findViewById(R.id.email);
        code = (EditText) findViewById(R.id.code);
        newPassword = (EditText) findViewById(R.id.newPassword);
        confirmPassword = (EditText) findViewById(R.id.confirmPassword);
        sendButton = (Button) findViewById(R.id.sendButton);
        verifyButton = (Button) findViewById(R.id.verifyButton);
        title = (TextView) findViewById(R.id.title);
        subtitle = (TextView) findViewById(R.id.subtitle);
        resend = (TextView) findViewById(R.id.resend);
        progress = (ProgressBar) findViewById(R.id.progress);

        // Each listener is an inner class that keeps the outer activity and forwards the click to
        // one private method.
        findViewById(R.id.back).setOnClickListener(new BackClickListener());
        sendButton.setOnClickListener(new SendCodeClickListener());
        verifyButton.setOnClickListener(new VerifyClickListener());
        resend.setOnClickListener(new ResendClickListener());
        UiUtil.liquidPress(sendButton);
        UiUtil.liquidPress(verifyButton);
        UiUtil.liquidPress(resend);
        renderFlow();
    }

    private void renderFlow() {
        // For "email_enroll" only the email box is shown, because no code has been sent yet. Every
        // other flow shows the code box. The password box appears only for the two registration
        // flows, for example "qq_link_register" shows both the code and the password boxes.
        boolean enrollment = "email_enroll".equals(flow);
        boolean registration = "register".equals(flow) || "qq_link_register".equals(flow);
        emailBox.setVisibility(enrollment ? View.VISIBLE : View.GONE);
        codeBox.setVisibility(enrollment ? View.GONE : View.VISIBLE);
        passwordBox.setVisibility(registration ? View.VISIBLE : View.GONE);
        verifyButton.setText(registration ? "验证并设置密码" : "验证并继续");
        if (enrollment) {
            title.setText("绑定安全邮箱");
            subtitle.setText("开发者账号必须先绑定并验证邮箱，完成后才能登录。");
        } else if ("register".equals(flow)) {
            title.setText("验证QQ邮箱");
            subtitle.setText("验证码已发送到 " + maskedEmail + "。输入验证码并设置登录密码后才会创建账号。");
        } else if ("qq_link_existing".equals(flow)) {
            title.setText("关联原社区账号");
            subtitle.setText("已找到该QQ邮箱对应的社区账号。验证码已发送到 " + maskedEmail + "，验证后以后QQ可直接一键登录。");
        } else if ("qq_link_register".equals(flow)) {
            title.setText("QQ一键注册");
            subtitle.setText("该QQ邮箱还没有社区账号。验证码已发送到 " + maskedEmail + "，请验证并设置登录密码。");
        } else if ("email_bind".equals(flow)) {
            title.setText("验证新邮箱");
            subtitle.setText("验证码已发送到 " + maskedEmail + "，验证后完成绑定。");
        } else if ("email_enroll_code".equals(flow)) {
            title.setText("验证安全邮箱");
            subtitle.setText("验证码已发送到 " + maskedEmail + "，验证后继续登录。");
        } else {
            // Any flow not matched above, including the default "login", gets the new-device login
            // texts.
            title.setText("新设备登录验证");
            subtitle.setText("检测到新设备，验证码已发送到 " + maskedEmail + "。");
        }
    }

    private void sendEnrollmentCode() {
        String value = email.getText().toString().trim();
        // The address is checked on the device with Patterns.EMAIL_ADDRESS before any network
        // call. An invalid address only shows a toast and leaves the controls enabled.
        if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            Toast.makeText(this, "请填写有效邮箱地址", Toast.LENGTH_LONG).show();
            return;
        }
        setLoading(true);
        // The request runs off the UI thread. SendEnrollmentCodeResult later switches the screen
        // to the code-entry flow.
        new Thread(new SendEnrollmentCodeTask(value)).start();
    }

    /**
     * Maps the flow to its verify endpoint. Both QQ link flows share one endpoint, and only the
     * enroll-code and default flows have a _secure variant. Other flows keep their plain name even
     * when secureLoginFlow makes the call signed.
     */
    private String verifyEndpoint() {
        if ("register".equals(flow)) {
            return "register_verify.php";
        } else if ("qq_link_existing".equals(flow) || "qq_link_register".equals(flow)) {
            return "qq_login_link_verify.php";
        } else if ("email_enroll_code".equals(flow)) {
            return secureLoginFlow ? "login_email_enroll_verify_secure.php" : "login_email_enroll_verify.php";
        } else if ("email_bind".equals(flow)) {
            return "email_bind_verify.php";
        } else {
            return secureLoginFlow ? "login_verify_secure.php" : "login_verify.php";
        }
    }

    /**
     * Mirrors verifyEndpoint branch for branch, so a resend goes to the family of endpoints that
     * will later verify the code.
     */
    private String resendEndpoint() {
        if ("register".equals(flow)) {
            return "register_resend.php";
        } else if ("qq_link_existing".equals(flow) || "qq_link_register".equals(flow)) {
            return "qq_login_link_resend.php";
        } else if ("email_enroll_code".equals(flow)) {
            return secureLoginFlow ? "login_email_enroll_resend_secure.php" : "login_email_enroll_resend.php";
        } else if ("email_bind".equals(flow)) {
            return "email_bind_resend.php";
        } else {
            return secureLoginFlow ? "login_resend_secure.php" : "login_resend.php";
        }
    }

    private void verify() {
        String challengeCode = code.getText().toString().trim();
        // Only the length after trimming is checked, so any six characters pass here. Anything
        // else shows a toast before a thread is started.
        if (challengeCode.length() != 6) {
            Toast.makeText(this, "请输入6位验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean registration = "register".equals(flow) || "qq_link_register".equals(flow);
        // Non-registration flows pass empty strings, and VerifyCodeTask leaves them out of the
        // request.
        String password = registration ? newPassword.getText().toString() : "";
        String confirm = registration ? confirmPassword.getText().toString() : "";
        // Registration needs at least 8 characters and an exact match. For example "abcdefg1" with
        // confirm "abcdefg2" is rejected even though its length is enough.
        if (registration && (password.length() < 8 || !password.equals(confirm))) {
            Toast.makeText(this, "请设置至少8位密码，并确保两次输入一致", Toast.LENGTH_LONG).show();
            return;
        }
        setLoading(true);
        new Thread(new VerifyCodeTask(challengeCode, registration, password, confirm)).start();
    }

    private void resend() {
        // Returns without setLoading, so an empty challenge id makes the resend link do nothing
        // visible.
        if (challengeId.length() == 0) return;
        setLoading(true);
        new Thread(new ResendCodeTask()).start();
    }

    /**
     * Called from worker threads, so the UI update is posted with runOnUiThread.
     */
    private void showError(final Exception error) {
        runOnUiThread(new ShowErrorTask(error));
    }

    /**
     * Back stays usable while a request runs. Only the three request controls are disabled, which
     * stops a second click from starting another thread.
     */
    private void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        sendButton.setEnabled(!loading);
        verifyButton.setEnabled(!loading);
        resend.setEnabled(!loading);
    }

    /**
     * Builds the launch Intent from a server response. optString gives "" for a missing
     * challenge_id or masked_email, and onCreate treats that the same as an empty value.
     */
    public static Intent fromResponse(Activity activity, JSONObject response, boolean bindingFlow) {
        Intent intent = new Intent(activity, EmailCodeActivity.class);
        // Without a "flow" field, the caller's bindingFlow picks "email_bind" or "login".
        intent.putExtra("flow", response.optString("flow", bindingFlow ? "email_bind" : "login"));
        intent.putExtra("challenge_id", response.optString("challenge_id"));
        intent.putExtra("masked_email", response.optString("masked_email"));
        intent.putExtra("binding_flow", bindingFlow);
        intent.putExtra("secure_login", response.optBoolean("secure_login", false));
        return intent;
    }

    class BackClickListener implements View.OnClickListener {
        private final EmailCodeActivity activity;
        BackClickListener() { activity = EmailCodeActivity.this; }
        public void onClick(View v) {
            activity.finish();
        }
    }

    class SendCodeClickListener implements View.OnClickListener {
        private final EmailCodeActivity activity;
        SendCodeClickListener() { activity = EmailCodeActivity.this; }
        public void onClick(View v) {
            activity.sendEnrollmentCode();
        }
    }

    class VerifyClickListener implements View.OnClickListener {
        private final EmailCodeActivity activity;
        VerifyClickListener() { activity = EmailCodeActivity.this; }
        public void onClick(View v) {
            activity.verify();
        }
    }

    class ResendClickListener implements View.OnClickListener {
        private final EmailCodeActivity activity;
        ResendClickListener() { activity = EmailCodeActivity.this; }
        public void onClick(View v) {
            activity.resend();
        }
    }

    /**
     * Asks the server to send an enrollment code to the typed address, tied to the current
     * challenge id. No authorization is sent.
     */
    class SendEnrollmentCodeTask implements Runnable {
        private final EmailCodeActivity activity;
        private final String emailAddress;

        SendEnrollmentCodeTask(String param) {
            activity = EmailCodeActivity.this;
            emailAddress = param;
        }

        public void run() {
            try {
                JSONObject data = new JSONObject();
                data.put("challenge_id", activity.challengeId);
                data.put("email", emailAddress);
                // secureLoginFlow decides between the signed and the plain variant of the send
                // endpoint.
                JSONObject response = activity.secureLoginFlow
                    ? ApiClient.postJsonSigned("login_email_enroll_send_secure.php", data, null, "login")
                    : ApiClient.postJson("login_email_enroll_send.php", data, null);
                activity.runOnUiThread(new SendEnrollmentCodeResult(response));
            } catch (Exception error) {
                activity.showError(error);
            }
        }

        /**
         * Runs on the UI thread. It replaces the challenge id and masked address with the server's
         * new values and moves to "email_enroll_code", so renderFlow hides the email box and shows
         * the code box.
         */
        class SendEnrollmentCodeResult implements Runnable {
            private final JSONObject response;

            SendEnrollmentCodeResult(JSONObject param) {
                response = param;
            }

            public void run() {
                activity.setLoading(false);
                activity.challengeId = response.optString("challenge_id");
                activity.maskedEmail = response.optString("masked_email");
                activity.flow = "email_enroll_code";
                activity.renderFlow();
                Toast.makeText(activity, response.optString("message", "验证码已发送"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the code, plus both passwords for registration flows, to verifyEndpoint on a worker
     * thread.
     */
    class VerifyCodeTask implements Runnable {
        private final EmailCodeActivity activity;
        private final String codeValue;
        private final boolean registration;
        private final String password;
        private final String confirm;

        VerifyCodeTask(String param, boolean registrationParam, String passwordParam, String confirmParam) {
            activity = EmailCodeActivity.this;
            codeValue = param;
            registration = registrationParam;
            password = passwordParam;
            confirm = confirmParam;
        }

        public void run() {
            try {
                JSONObject data = new JSONObject();
                data.put("challenge_id", activity.challengeId);
                data.put("code", codeValue);
                if (registration) {
                    data.put("new_password", password);
                    data.put("confirm_password", confirm);
                }
                String endpoint = activity.verifyEndpoint();
                // Only email binding sends the session token, since the user is already logged in
                // there. All login and registration flows send no authorization.
                String authorization = "email_bind".equals(activity.flow) ? activity.session.token() : null;
                JSONObject response = activity.secureLoginFlow
                    ? ApiClient.postJsonSigned(endpoint, data, authorization, "login")
                    : ApiClient.postJson(endpoint, data, authorization);
                activity.runOnUiThread(new VerifyCodeResult(response));
            } catch (Exception error) {
                activity.showError(error);
            }
        }

        class VerifyCodeResult implements Runnable {
            private final JSONObject response;

            VerifyCodeResult(JSONObject param) {
                response = param;
            }

            public void run() {
                activity.setLoading(false);
                // Binding is detected either by the flow or by the launch flag. The user is
                // updated only if the response carries one, and the result goes back to the
                // calling activity.
                if ("email_bind".equals(activity.flow) || activity.bindingFlow) {
                    JSONObject user = response.optJSONObject("user");
                    if (user != null) activity.session.updateUser(user);
                    Toast.makeText(activity, response.optString("message", "邮箱验证成功"), Toast.LENGTH_LONG).show();
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else {
                    JSONObject user = response.optJSONObject("user");
                    String token = response.optString("token", "");
                    // A login without both user and token stays on this screen with loading
                    // already cleared, so the user can try again.
                    if (user == null || token.length() == 0) {
                        Toast.makeText(activity, "服务器没有返回登录信息", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The session is saved before the polling service starts and before the main
                    // screen opens.
                    activity.session.save(token, user);
                    // Referral data is cleared only after the two account-creating flows succeed.
                    if ("register".equals(activity.flow) || "qq_link_register".equals(activity.flow)) ReferralManager.clear(activity);
                    String message = response.optString("message", "");
                    if (message.length() > 0) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    MessagePollService.start(activity);
                    SharedPreferences deep = activity.getSharedPreferences("deep_links", MODE_PRIVATE);
                    // A group link stored before login goes to its join screen, as LoginActivity does.
                    String groupToken = deep.getString("pending_group_token", "");
                    // A pending group token takes priority over a pending post id. A post id of 0
                    // means none is stored.
                    Intent intent = new Intent(activity, groupToken.length() > 0 ? GroupShareJoinActivity.class : MainActivity.class);
                    int pendingId = deep.getInt("pending_post_id", 0);
                    // Only the extra that is used is removed from the preferences. If both were
                    // stored, the post id stays for a later launch.
                    if (groupToken.length() > 0) {
                        intent.putExtra("group_token", groupToken);
                        deep.edit().remove("pending_group_token").apply();
                    }
                    else if (pendingId > 0) {
                        intent.putExtra("open_post_id", pendingId);
                        deep.edit().remove("pending_post_id").apply();
                    }
                    // Clearing the task removes this screen and the earlier login screens from the
                    // back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        }
    }

    /**
     * Asks for a new code for the same challenge id. It uses the same authorization rule as
     * VerifyCodeTask.
     */
    class ResendCodeTask implements Runnable {
        private final EmailCodeActivity activity;
        ResendCodeTask() { activity = EmailCodeActivity.this; }
        public void run() {
            try {
                JSONObject data = new JSONObject();
                data.put("challenge_id", activity.challengeId);
                String endpoint = activity.resendEndpoint();
                String authorization = "email_bind".equals(activity.flow) ? activity.session.token() : null;
                JSONObject response = activity.secureLoginFlow
                    ? ApiClient.postJsonSigned(endpoint, data, authorization, "login")
                    : ApiClient.postJson(endpoint, data, authorization);
                activity.runOnUiThread(new ResendCodeResult(response));
            } catch (Exception error) {
                activity.showError(error);
            }
        }

        class ResendCodeResult implements Runnable {
            private final JSONObject response;

            ResendCodeResult(JSONObject param) {
                response = param;
            }

            public void run() {
                activity.setLoading(false);
                // Keeps the old masked address when the response has none. Re-rendering refreshes
                // the subtitle, and the challenge id stays the same.
                activity.maskedEmail = response.optString("masked_email", activity.maskedEmail);
                activity.renderFlow();
                Toast.makeText(activity, response.optString("message", "验证码已重新发送"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears loading first so the controls become usable again after any failure.
     */
    class ShowErrorTask implements Runnable {
        private final EmailCodeActivity activity;
        private final Exception error;

        ShowErrorTask(Exception param) {
            activity = EmailCodeActivity.this;
            error = param;
        }

        public void run() {
            activity.setLoading(false);
            // A toast is shown only when UiUtil.handleApiError returns false for this error.
            if (!UiUtil.handleApiError(activity, activity.session, error)) {
                Toast.makeText(activity, UiUtil.safe(error), Toast.LENGTH_LONG).show();
            }
        }
    }
}
