/*
 * Lets a signed-in user set or reset a six-digit payment password by confirming their login
 * password. onCreate asks SessionManager whether a login password and a payment password already
 * exist. Without a login password the fields are disabled, the save button opens
 * AccountSecurityActivity instead, and onResume restarts this screen once one exists. Otherwise
 * savePassword validates the input, then SavePasswordTask posts it with the session token, stores
 * the returned user on the session and reports success or error on the UI thread.
 */
package com.ixronor.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class PaymentPasswordActivity extends BaseActivity {
    /**
     * needsLoginPasswordSetup is fixed at creation; onResume replaces the whole activity rather
     * than rerunning this setup in place.
     */
    private SessionManager session; private EditText loginPassword,newPassword,confirmPassword; private Button save; private ProgressBar progress; private boolean needsLoginPasswordSetup;
    @Override protected void onCreate(Bundle b){super.onCreate(b);setContentView(R.layout.activity_payment_password);session=new SessionManager(this);loginPassword=findViewById(R.id.loginPassword);newPassword=findViewById(R.id.newPaymentPassword);confirmPassword=findViewById(R.id.confirmPaymentPassword);save=findViewById(R.id.saveButton);progress=findViewById(R.id.progress);
        needsLoginPasswordSetup=!session.hasLoginPassword(); TextView status=findViewById(R.id.statusText);
        // The status text covers three cases: no login password yet, a payment password already
        // set, or first-time setup.
        status.setText(needsLoginPasswordSetup?"当前是 QQ 直登账号，请先补设登录密码，再用它验证并创建独立的6位支付密码。":(session.hasPaymentPassword()?"当前已设置支付密码。重置时需要验证账号登录密码。":"首次设置需要验证账号登录密码。付款时只输入6位支付密码。"));
        if(needsLoginPasswordSetup){loginPassword.setEnabled(false);newPassword.setEnabled(false);confirmPassword.setEnabled(false);save.setText("先设置登录密码");}
        findViewById(R.id.back).setOnClickListener(new BackClickListener());save.setOnClickListener(new SaveClickListener());}
    // Once a login password has been set elsewhere, restart so the form becomes usable.
    @Override protected void onResume(){super.onResume(); if(needsLoginPasswordSetup&&session.hasLoginPassword()){finish();startActivity(new Intent(this,PaymentPasswordActivity.class));}}
    private void savePassword(){String lp=loginPassword.getText().toString(),np=newPassword.getText().toString(),cp=confirmPassword.getText().toString();
        // Requires exactly six ASCII digits: "123456" passes, while "12345" or "12a456" fail. The
        // checks run in order, so only the first failure is shown.
        if(!np.matches("[0-9]{6}")){Toast.makeText(this,"支付密码必须是6位数字",Toast.LENGTH_SHORT).show();return;}
        if(!np.equals(cp)){Toast.makeText(this,"两次支付密码不一致",Toast.LENGTH_SHORT).show();return;}
        // The login password is checked last and is sent as typed, without trimming.
        if(lp.length()==0){Toast.makeText(this,"请输入账号登录密码",Toast.LENGTH_SHORT).show();return;} setLoading(true);new Thread(new SavePasswordTask(lp,np,cp)).start();}
    private void setLoading(boolean on){progress.setVisibility(on?ProgressBar.VISIBLE:ProgressBar.GONE);save.setEnabled(!on);}

    class BackClickListener implements android.view.View.OnClickListener {
        private final PaymentPasswordActivity activity = PaymentPasswordActivity.this;

        @Override public void onClick(android.view.View v) {
            activity.finish();
        }
    }

    class SaveClickListener implements android.view.View.OnClickListener {
        private final PaymentPasswordActivity activity = PaymentPasswordActivity.this;

        @Override public void onClick(android.view.View v) {
            // While setup is pending, this button only navigates away; coming back to this screen
            // triggers the restart in onResume.
            if (activity.needsLoginPasswordSetup) {
                activity.startActivity(new Intent(activity, AccountSecurityActivity.class));
            } else {
                activity.savePassword();
            }
        }
    }

    class SavePasswordTask implements Runnable {
        private final PaymentPasswordActivity activity = PaymentPasswordActivity.this;

        private final String loginPassword;
        private final String newPassword;
        private final String confirmPassword;
        SavePasswordTask(String loginPassword, String newPassword, String confirmPassword) {
            this.loginPassword = loginPassword;
            this.newPassword = newPassword;
            this.confirmPassword = confirmPassword;
        }
        /**
         * updateUser runs on the worker thread before success is posted and receives whatever
         * optJSONObject returns, which is null if the reply has no user object. An exception from
         * the call or from updateUser goes to the error handler.
         */
        @Override public void run(){try{JSONObject b=new JSONObject();b.put("login_password",loginPassword);b.put("new_payment_password",newPassword);b.put("confirm_payment_password",confirmPassword);JSONObject r=ApiClient.postJson("payment_password.php",b,activity.session.token());activity.session.updateUser(r.optJSONObject("user"));activity.runOnUiThread(new SavePasswordSuccessHandler());}catch(Exception e){activity.runOnUiThread(new SavePasswordErrorHandler(e));}}

        class SavePasswordSuccessHandler implements Runnable {
            private final SavePasswordTask task = SavePasswordTask.this;

            @Override public void run() {
                task.activity.setLoading(false);
                Toast.makeText(task.activity, "支付密码已更新", Toast.LENGTH_SHORT).show();
                task.activity.finish();
            }
        }

        class SavePasswordErrorHandler implements Runnable {
            private final SavePasswordTask task = SavePasswordTask.this;

            private final Exception error;
            SavePasswordErrorHandler(Exception error) {
                this.error = error;
            }
            @Override public void run() {
                task.activity.setLoading(false);
                // handleApiError gets the first chance at the error; the generic message is shown
                // only when it returns false.
                if (!UiUtil.handleApiError(task.activity, task.activity.session, error)) {
                    Toast.makeText(task.activity, UiUtil.safe(error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
