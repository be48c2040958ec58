/*
 * Drives a two-step password reset: the user submits an identifier to get an emailed code, then
 * enters the six-digit code and a new password twice. Each network call runs on a new thread
 * through ApiClient.postJson and posts its result back with runOnUiThread, because views may only
 * be touched on the UI thread. The challengeId field is empty until the request step succeeds, and
 * it links the steps, since resend and verify both send it to the server. render switches between
 * the two steps, and setLoading disables the action buttons while a call is in flight.
 */
package com.ixronor.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class PasswordRecoveryActivity extends BaseActivity {
    private EditText username;
    private EditText code;
    private EditText newPassword;
    private EditText confirmPassword;
    private Button sendCode;
    private Button submit;
    private TextView status;
    private TextView resend;
    private ProgressBar progress;
    /**
     * Holds the server's challenge_id; empty means no code has been requested for the current
     * identifier, which both resendCode and recover check before doing anything else.
     */
    private String challengeId = "";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);
        username=findViewById(R.id.username); code=findViewById(R.id.code); newPassword=findViewById(R.id.newPassword); confirmPassword=findViewById(R.id.confirmPassword);
        sendCode=findViewById(R.id.sendCode); submit=findViewById(R.id.submit); status=findViewById(R.id.status); resend=findViewById(R.id.resend); progress=findViewById(R.id.progress);
        findViewById(R.id.back).setOnClickListener(new BackClickListener());
        sendCode.setOnClickListener(new SendCodeClickListener()); resend.setOnClickListener(new ResendClickListener()); submit.setOnClickListener(new SubmitClickListener());
        // render(false) starts the screen on step one with the code, password, submit and resend
        // controls hidden.
        UiUtil.liquidPress(sendCode); UiUtil.liquidPress(submit); render(false);
    }
    /**
     * The identifier is trimmed and must be 1 to 190 characters; an input of only spaces trims to
     * length 0, so only a toast is shown and no request is sent.
     */
    private void requestCode(){ String u=username.getText().toString().trim(); if(u.length()==0||u.length()>190){Toast.makeText(this,"请输入QQ号、QQ邮箱或用户名",Toast.LENGTH_SHORT).show();return;}
        setLoading(true); new Thread(new RequestCodeTask(u)).start(); }
    /**
     * Without a challenge there is nothing to resend, so this falls back to a fresh request using
     * the identifier field.
     */
    private void resendCode(){ if(challengeId.length()==0){requestCode();return;}
        setLoading(true); new Thread(new ResendCodeTask()).start(); }
    /**
     * The code is trimmed but the passwords are taken as typed, so leading or trailing spaces
     * count toward the eight-character minimum and the equality check.
     */
    private void recover(){ String c=code.getText().toString().trim(); String p1=newPassword.getText().toString(), p2=confirmPassword.getText().toString();
        if(challengeId.length()==0){Toast.makeText(this,"请先发送邮箱验证码",Toast.LENGTH_SHORT).show();return;}
        // All three rules share one message; for example, code "12345" fails on length, and
        // "password1" against "Password1" fails on equality.
        if(c.length()!=6||p1.length()<8||!p1.equals(p2)){Toast.makeText(this,"请输入6位验证码，且两次新密码必须一致并不少于8位",Toast.LENGTH_LONG).show();return;}
        setLoading(true); new Thread(new VerifyCodeTask(c,p1,p2)).start(); }
    /**
     * render(true) shows the code, password and resend controls and locks the identifier field.
     * The send button then reads "重新选择账号" and frees the identifier field again.
     */
    private void render(boolean sent){ code.setVisibility(sent?android.view.View.VISIBLE:android.view.View.GONE); newPassword.setVisibility(sent?android.view.View.VISIBLE:android.view.View.GONE); confirmPassword.setVisibility(sent?android.view.View.VISIBLE:android.view.View.GONE); submit.setVisibility(sent?android.view.View.VISIBLE:android.view.View.GONE); resend.setVisibility(sent?android.view.View.VISIBLE:android.view.View.GONE); sendCode.setText(sent?"重新选择账号":"发送邮箱验证码"); username.setEnabled(!sent); }
    /**
     * Called from worker threads, so it hands the error to the UI thread before any view or toast
     * is touched.
     */
    private void showError(final Exception e){runOnUiThread(new RecoveryErrorHandler(e));}
    /**
     * Only the buttons are disabled, not the username field, so username.isEnabled() keeps
     * reflecting render's state even while a call is running.
     */
    private void setLoading(boolean on){progress.setVisibility(on?android.view.View.VISIBLE:android.view.View.GONE); sendCode.setEnabled(!on); submit.setEnabled(!on); resend.setEnabled(!on);}

    class BackClickListener implements android.view.View.OnClickListener {
        private final PasswordRecoveryActivity activity = PasswordRecoveryActivity.this;
        @Override public void onClick(android.view.View v) {
            activity.finish();
        }
    }

    class SendCodeClickListener implements android.view.View.OnClickListener {
        private final PasswordRecoveryActivity activity = PasswordRecoveryActivity.this;
        @Override public void onClick(android.view.View v) {
            // A disabled username field means step two is showing, so this button acts as a reset:
            // it drops the challenge and returns to step one without sending any request.
            if (!activity.username.isEnabled()) { activity.challengeId = ""; activity.render(false); return; }
            activity.requestCode();
        }
    }

    class ResendClickListener implements android.view.View.OnClickListener {
        private final PasswordRecoveryActivity activity = PasswordRecoveryActivity.this;
        @Override public void onClick(android.view.View v) {
            activity.resendCode();
        }
    }

    class SubmitClickListener implements android.view.View.OnClickListener {
        private final PasswordRecoveryActivity activity = PasswordRecoveryActivity.this;
        @Override public void onClick(android.view.View v) {
            activity.recover();
        }
    }

    /**
     * Runs off the UI thread; any exception from building the body or from the call goes to
     * showError instead of the result handler.
     */
    class RequestCodeTask implements Runnable {
        private final PasswordRecoveryActivity activity = PasswordRecoveryActivity.this;
        private final String identifier;
        RequestCodeTask(String identifier) {
            this.identifier = identifier;
        }
        @Override public void run() {
            try {
                JSONObject body = new JSONObject();
                body.put("identifier", identifier);
                JSONObject result = ApiClient.postJson("password_recover_request.php", body, null);
                activity.runOnUiThread(new RequestCodeResultHandler(result));
            } catch (Exception e) {
                activity.showError(e);
            }
        }
        class RequestCodeResultHandler implements Runnable {
            private final RequestCodeTask task = RequestCodeTask.this;
            private final JSONObject result;
            RequestCodeResultHandler(JSONObject result) {
                this.result = result;
            }
            @Override public void run() {
                task.activity.setLoading(false);
                // optString yields an empty string if challenge_id is absent, which leaves step
                // two showing while recover refuses to submit and resend starts a new request
                // instead.
                task.activity.challengeId = result.optString("challenge_id");
                // The server's message is preferred; the fixed text is only used when the reply
                // has no message.
                task.activity.status.setText(result.optString("message", "验证码已发送"));
                task.activity.render(true);
                Toast.makeText(task.activity,"验证码已发送",Toast.LENGTH_SHORT).show();
            }
        }
    }

    class ResendCodeTask implements Runnable {
        private final PasswordRecoveryActivity activity = PasswordRecoveryActivity.this;
        @Override public void run() {
            try {
                JSONObject body = new JSONObject();
                // Reads challengeId from the worker thread; the send, submit and resend buttons
                // stay disabled until a handler runs, so none of them can start another call or
                // change the challenge meanwhile.
                body.put("challenge_id", activity.challengeId);
                JSONObject result = ApiClient.postJson("password_recover_resend.php", body, null);
                activity.runOnUiThread(new ResendCodeResultHandler(result));
            } catch (Exception e) {
                activity.showError(e);
            }
        }
        class ResendCodeResultHandler implements Runnable {
            private final ResendCodeTask task = ResendCodeTask.this;
            private final JSONObject result;
            ResendCodeResultHandler(JSONObject result) {
                this.result = result;
            }
            @Override public void run() {
                task.activity.setLoading(false);
                // challengeId is left unchanged, so a later verify sends the same challenge id as
                // before.
                task.activity.status.setText(result.optString("message", "验证码已重新发送"));
                Toast.makeText(task.activity,"验证码已重新发送",Toast.LENGTH_SHORT).show();
            }
        }
    }

    class VerifyCodeTask implements Runnable {
        private final PasswordRecoveryActivity activity = PasswordRecoveryActivity.this;
        private final String code;
        private final String newPassword;
        private final String confirmPassword;
        VerifyCodeTask(String code, String newPassword, String confirmPassword) {
            this.code = code;
            this.newPassword = newPassword;
            this.confirmPassword = confirmPassword;
        }
        @Override public void run() {
            try {
                JSONObject body = new JSONObject();
                // Both password copies go to the server even though recover has already checked
                // that they match.
                body.put("challenge_id", activity.challengeId);
                body.put("code", code);
                body.put("new_password", newPassword);
                body.put("confirm_password", confirmPassword);
                JSONObject result = ApiClient.postJson("password_recover_verify.php", body, null);
                activity.runOnUiThread(new VerifyCodeResultHandler(result));
            } catch (Exception e) {
                activity.showError(e);
            }
        }
        class VerifyCodeResultHandler implements Runnable {
            private final VerifyCodeTask task = VerifyCodeTask.this;
            private final JSONObject result;
            VerifyCodeResultHandler(JSONObject result) {
                this.result = result;
            }
            @Override public void run() {
                task.activity.setLoading(false);
                // optString without a fallback gives an empty toast when the reply has no message;
                // the screen closes either way, since reaching this handler means the call did not
                // throw.
                Toast.makeText(task.activity,result.optString("message"),Toast.LENGTH_LONG).show();
                task.activity.finish();
            }
        }
    }

    class RecoveryErrorHandler implements Runnable {
        private final PasswordRecoveryActivity activity = PasswordRecoveryActivity.this;
        private final Exception error;
        RecoveryErrorHandler(Exception error) {
            this.error = error;
        }
        @Override public void run() {
            activity.setLoading(false);
            // UiUtil.safe turns the exception into the toast text, and the screen stays open so
            // the user can retry.
            Toast.makeText(activity,UiUtil.safe(error),Toast.LENGTH_LONG).show();
        }
    }
}
