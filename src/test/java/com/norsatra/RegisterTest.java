package com.norsatra;

import android.view.View;
import android.widget.EditText;

import com.norsatra.activity.HomeActivity;
import com.norsatra.activity.RegisterActivity;
import com.norsatra.utils.Preferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends AppTestCase {

    @Test
    public void registerWithReferralCodeAndOtpOpensHome() throws Exception {
        backend.addAccount("Friend", "9000000001", "pw", "");
        // The referral code is the existing account's mobile, whose balance is checked at the end.
        RegisterActivity register = form("Asha", "9000000001", "9000000001");
        register.findViewById(R.id.btnGetOtp).performClick();
        // A number already registered is refused before any OTP, so the register button stays
        // hidden.
        await(() -> "This mobile number is already registered".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, register.findViewById(R.id.btnRegister).getVisibility());
        ((EditText) register.findViewById(R.id.etMobileNo)).setText("9000000002");
        register.findViewById(R.id.btnGetOtp).performClick();
        await(() -> register.findViewById(R.id.btnRegister).getVisibility() == View.VISIBLE);
        String otp = backend.lastOtp("9000000002");
        EditText otpField = register.findViewById(R.id.etOtp);
        // Picks a value that cannot match: an OTP of "000000" gets "111111", any other gets
        // "000000".
        otpField.setText("000000".equals(otp) ? "111111" : "000000");
        register.findViewById(R.id.btnRegister).performClick();
        await(() -> "Invalid OTP".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(register.isFinishing());

        otpField.setText(otp);
        register.findViewById(R.id.btnRegister).performClick();
        await(register::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Asha", new JSONObject(Preferences.getUserDetails()).getString("user_name"));
        // A non-zero balance for the referrer shows the referral was credited.
        assertFalse(backend.balance("9000000001").equals("0.00"));
    }

    private static RegisterActivity form(String name, String mobile, String referralCode) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.etName)).setText(name);
        ((EditText) register.findViewById(R.id.etMobileNo)).setText(mobile);
        ((EditText) register.findViewById(R.id.etPassword)).setText("secret");
        ((EditText) register.findViewById(R.id.etReferralCode)).setText(referralCode);
        return register;
    }
}
