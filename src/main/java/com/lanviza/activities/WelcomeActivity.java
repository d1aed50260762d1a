/*
 * Gates the launch of the app under test behind a consent dialog and tester identification, then
 * hands off to the app's real main activity. onCreate initializes the Bootstrap singleton, and the
 * later steps read the session asset and options from it. Each onResume either shows the welcome
 * dialog or, once consent is stored in this activity's preferences or the session skips it, runs
 * checkSessionAndProceed. That method identifies the tester in one of several ways: verifying
 * hashed account emails, reusing a stored tester id, running anonymously, or creating a tester
 * from an account picked on the device. The server replies reach the two ResponseHandler fields,
 * which save the tester and continue. Every successful path ends in proceedAfterUpload, which
 * schedules any pending uploads, finishes this activity and starts the main activity named in its
 * manifest metadata.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.lanviza.SessionConfig;
import com.lanviza.StringTable;
import com.lanviza.actions.Action;
import com.lanviza.api.ApiClient;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;
import com.lanviza.internal.Bootstrap;
import com.lanviza.events.BackgroundUploader;
import com.lanviza.util.AccountUtils;
import com.lanviza.util.DialogUtils;
import com.lanviza.util.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;

/**
 * Consent failures end the whole process through System.exit. Verification failures only finish
 * this activity, and tester-creation failures still allow the user to continue.
 */
public class WelcomeActivity extends Activity {

    /**
     * Message of the welcome dialog. Answering Yes stores consent, while No or cancelling the
     * dialog terminates the process.
     */
    private static final String PRIVACY_MESSAGE = "This application is used for testing purposes only and its use is monitored. Please read LanviZa's full privacy policy at http://lanviza.com/tester-tos-privacy.\n\nDid you read the privacy policy and would like to participate in the testing?";

    private static final String NOTICE_TITLE = "NOTICE";

    // base64 encoded dialog icon for high density screens
    private static final String ICON_HIGH_DPI_BASE64 = "iVBORw0KGgoAAAANSUhEUgAAAHgAAAB4CAIAAAC2BqGFAAAACXBIWXMAAAAAAAAAAAHqZRakAAAEJGlDQ1BJQ0MgUHJvZmlsZQAAOBGFVd9v21QUPolvUqQWPyBYR4eKxa9VU1u5GxqtxgZJk6XtShal6dgqJOQ6N4mpGwfb6baqT3uBNwb8AUDZAw9IPCENBmJ72fbAtElThyqqSUh76MQPISbtBVXhu3ZiJ1PEXPX6yznfOec7517bRD1fabWaGVWIlquunc8klZOnFpSeTYrSs9RLA9Sr6U4tkcvNEi7BFffO6+EdigjL7ZHu/k72I796i9zRiSJPwG4VHX0Z+AxRzNRrtksUvwf7+Gm3BtzzHPDTNgQCqwKXfZwSeNHHJz1OIT8JjtAq6xWtCLwGPLzYZi+3YV8DGMiT4VVuG7oiZpGzrZJhcs/hL49xtzH/Dy6bdfTsXYNY+5yluWO4D4neK/ZUvok/17X0HPBLsF+vuUlhfwX4j/rSfAJ4H1H0qZJ9dN7nR19frRTeBt4Fe9FwpwtN+2p1MXscGLHR9SXrmMgjONd1ZxKzpBeA71b4tNhj6JGoyFNp4GHgwUp9qplfmnFW5oTdy7NamcwCI49kv6fN5IAHgD+0rbyoBc3SOjczohbyS1drbq6pQdqumllRC/0ymTtej8gpbbuVwpQfyw66dqEZyxZKxtHpJn+tZnpnEdrYBbueF9qQn93S7HQGGHnYP7w6L+YGHNtd1FJitqPAR+hERCNOFi1i1alKO6RQnjKUxL1GNjwlMsiEhcPLYTEiT9ISbN15OY/jx4SMshe9LaJRpTvHr3C/ybFYP1PZAfwfYrPsMBtnE6SwN9ib7AhLwTrBDgUKcm06FSrTfSj187xPdVQWOk5Q8vxAfSiIUc7Z7xr6zY/+hpqwSyv0I0/QMTRb7RMgBxNodTfSPqdraz/sDjzKBrv4zu2+a2t0/HHzjd2Lbcc2sG7GtsL42K+xLfxtUgI7YHqKlqHK8HbCCXgjHT1cAdMlDetv4FnQ2lLasaOl6vmB0CMmwT/IPszSueHQqv6i/qluqF+oF9TfO2qEGTumJH0qfSv9KH0nfS/9TIp0Wboi/SRdlb6RLgU5u++9nyXYe69fYRPdil1o1WufNSdTTsp75BfllPy8/LI8G7AUuV8ek6fkvfDsCfbNDP0dvRh0CrNqTbV7LfEEGDQPJQadBtfGVMWEq3QWWdufk6ZSNsjG2PQjp3ZcnOWWing6noonSInvi0/Ex+IzAreevPhe+CawpgP1/pMTMDo64G0sTCXIM+KdOnFWRfQKdJvQzV1+Bt8OokmrdtY2yhVX2a+qrykJfMq4Ml3VR4cVzTQVz+UoNne4vcKLoyS+gyKO6EHe+75Fdt0Mbe5bRIf/wjvrVmhbqBN97RD1vxrahvBOfOYzoosH9bq94uejSOQGkVM6sN/7HelL4t10t9F4gPdVzydEOx83Gv+uNxo7XyL/FtFl8z9ZAHF4bBsrEwAACoNJREFUeAHtnctPG1cXwDF+gDF2MNgQXgbj8MZGBPiiiLaQZhEpVRefEinLrLLI7ltU6qJ/SXbdVkJJF22iJEDCG/IBERgwLwMxYGMGg/EbbEMPscTHB6nt8fieO6GDomjsOfeec373+M6d+xR9+PAhQ/gjTyCTvApBwykBATRSHAigBdCJCITD0f39/URSfLkv4YshbOw4OjpaXl622Ww7OzuPHz+OJQXuUqmYTTaosnwHvbe3Nzc3t7u7q1QqdTpdSUmJ3+/v6+uDL71e76NHj4CWz+ebnp4uLCysrq5GhcdGGe9ALy4ujoyMgAvAMRwOHx4eut3uQCAgk2UrlYqcnJxIJGK3b2dkHItEoqGhoY2NDYZh4P+nT5+ycRxbVkS9HR0KhdY+/12/fr2/v39lZSU1BlKp/Kef/iMSZeblqRUKeWqZkEtFGbTD4ZicnHzz5k00evLZyWNurmZKJFkdHd9UVVXp9eXwC5DJZNwyTFtqaqDh2WU2T8Nvf2VlNRoNp82hjAyxWCqRyOvqqnUVhrZWo0aTn8bMU86KDmh4oL148QIeaB6PD2rblK2Pk1AkkiiUBdWG+pq6yvbWJrmccmWCDRoQ9/b2vn8/cHgYjIMpvbdMpm/v3ftWpyvOzKT2goaqGBoMw8PDPT09mJShzCyWif7+EbudOTmJPQnSW45J5YYK2mKxjI19iEajSZmWPqFwOGg2TwyNjPv9eD+jC+bjgR4bG+vu7nY6HRcswPkYDPoWFha2HHS0g48YLywQRy9f/gENDKg6cLB+UQvj/DQ2NmXQV0gkGF5fsIF4REO/xOBg/+joKF3KMbfXrFbrmu0CApyPxEFDvQyxDG/SOP7E1wLv6lMTMz5fIL4YibtkQX/6ZHv+/DmvOjOXl+fnFxa9Xj8JmnHyJFJbRSLR9fU16EWZmJhCbsnFcTV2y+nc6n3bV6gphBf0hMJpFCAS0YGAf3BwcHh4lG+UY+DcHjf0viK3qYmAVqlUzc3NcnlOGiMijVn5vR77tgM6W9KYZ8KsiIAGrcenf+nsKkroSfICJycRxulCfj4TAe10Og8ODvDfAJNnvWm3u1x7yctzlyTyMHz27NnREXBG/W2yYrFtX11aslZWlrNKxUWYSERnZ2fv7+8iP23YUnA6d9km4SJPBHRTUxMXm3DSIjeliYA2mUw4sLhocTI7Ho+XSw6s0hIBDePWrIygIry7s475ykoENAz+U2HHVmkggNc9TQQ0zHdh6zMVeWjqo+klAhpmaqE5wE3RVw6am/NXMzWRiL6aqLh5RQQ0zEbkZtUVTE0E9O3bt4W1BBeChQhosVjMw2mGFzxH/kgENEwt1Gg0yJ6koA5ad2gtPCKgoVOprKwsBc+Rk4yOjn/doBUKhcFggAoEGRxbddvbdoeDYZsqNXkiEQ2m5ObmwoBWajahpdrb88xZUpz3ztZIUqBhRUlxcTFba5Dlj49DoYAbp9+cFGiwHscBLmUDY0B+fyASwXgRJwIaEMOaH4tlkQsFnLSBgA9WIiHoIgIaTLfb7YSm8qcRCjyu5XKlSJTGLP82KyKgIaJhbuPf6uTNDZlMUVJSnpuLMWWJCGjekExgiFKZXaEvw1lvQQS0SCTOyspK4CUPbpdXNJaXFuEYQgQ0dHR87sAjknkauahUSrSFiKRYgAO8nXt3VlQF6ryza9IXpEDD6nidrpS09RzzLy0t5JhD8slJgYaF3bBOGBaxJm8KmiSs9YSF4zfbuvR6vAEKUqCBmtFo4sny4PNFeLqiVqG92dbR9d2/MPf3IAi6okLX1tZ23kk+XAPl2vq6+/fvGAwVmPYQBA1udHbeobLWLA7BsrLyB/++p8nHewzGjCELGtp5nZ2dvBo/lMmyrl1TxikJQrfIggaju7q6Ghrq+BPXYjGd5eBEJqKfDwq1Wv3w4UPYV2ZzcxM6QILB4Orqutd7cF7mn3BNHDTsfFRUVKTVagExdDZBF/Dr169hiSet9QAnJyiddZdihzjomEbouIGBxNg1DL7AayOsgr9kDMYXaKOxF5whXkdf0Acfy8tht6Pcy99f7W8ogIYBcrVaSwWrXE5tfyUKoAFxS4uRCmipVPHgwX0qqumALihQU/EWlGo02K8qMU/pgNbr9fj9TbBHG4xI0CpgOqBhc7QffvgRutAw3YYRwrt3OzA1ntdFBzRYYDI1QY153hSE64YGarvEUgPNqw4QhDKmCBrBOx6pEEAjFYYA+qqD3tmhsOiTitJYSdKJaIvF+ttvf0SjqNPGQB0oBdVIMfz/apB6784rnZ62vHw5EAgw4TDqnmiHh57j4+jvv/dAt3hzc/15kxCusUHPL6z8+erdLrOBTDmGEpQyzPqfr6LSLGlD3Q0EvmcqUKsO2DXTsWVnGBsE15kFyBegGgwAM5C38EQFzTD7PT0jx1S3goVyBQPADDAGs4xRQYNjkUgQ/mF6eFkXFRtQQXd3v7rsNq1vkI0RP3nyhLSrsH+0y+X+9dfuzc0Nv58XW3mEw4FQ6HhhYQ1mYsJ4pkxGfI4g8cMUJidnbTb7+PhkNBoKBCi8pMQJo5wcjVicfetWK5wN1draFEeS+y1SzTuYXDAzY4EHzsjIVDC4H40G0nvYCnfPIQcoeBh/GBh4L5erHQ6nVqs2meoJHSRCBDRsO26xrI6Pj3k8+7ARKA8Rn5UT2BaNwu6egbdvnSqVGiKjvr7KYNCfCaTrIm1VB+wZHQoFp82Wyf+atxx2n4fasQUc0eSqikuLS1rbjc3G+uxsuUSSntEvrhENk49gVSEcEDRnWfK4XbOzs7TOpeDI9yw5hMiix+F2252OLVVeQWN9jUqVC6fOwZSrM5kULjhFtMu1v7hshRMKGMa5vr5J5a06BZ+TTwKDbZWVZVptkd5gqK02cBm8TxE0BLJ5bml89KPVCmcT+KEiTt76r04SFgnAok+DwXTrdouxsSa10GYN+uDAazbPz81ZFxd5t38/6SLMypLX1t5sbDQYjQ1sJ1mzqKNheqDH4+nrGx4bG/X7UTsKSBNMMn84smBmZthqnYcBhO+/74ANSZJfdZsU6NNeN8fu2trGyoplft4SDFLre0uSCFExCLKRkSG323XjRj0cT1lcrElmmn2CqgM2/t3ZYQaGpvZ2d5zMRtAfuNrVcfIlBBW3XJFTpC3P1xR+983NwkItrMONk/zLoOFU3b09t3Xt08dJ88KS+TjCi3OB4rhB91amJKuuxtjSaoSDuPLz86TSL/ScXATt84Wc0DG+vjEx8ZFhHP/Muji1YlMo1FptcVtbi66yHJY45OZmn8/nf3U09LGtrtpmZy2r64veA7/X6zovJ1wnJABBCf9cLqfymqKqsrapqb6qSne20eJpRENzwmZzwMFo7971Hni9QkWRkGlCAahMrimVd+7chVn3sSNYRT///AskW1hasG/aEqYXBNgSKCnT1dXUQSpRe3s728SCfAoEUIeyUrDvyiQRQCMVpQBaAI1EAEmNENECaCQCSGqEiBZAIxFAUiNEtAAaiQCSGiGiBdBIBJDUCBEtgEYigKRGiGgBNBIBJDVCRAugkQggqREiWgCNRABJjRDRAmgkAkhq/gLgXxpiZcAabQAAAABJRU5ErkJggg==";

    // base64 encoded dialog icon for lower density screens
    private static final String ICON_LOW_DPI_BASE64 = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAEJGlDQ1BJQ0MgUHJvZmlsZQAAOBGFVd9v21QUPolvUqQWPyBYR4eKxa9VU1u5GxqtxgZJk6XtShal6dgqJOQ6N4mpGwfb6baqT3uBNwb8AUDZAw9IPCENBmJ72fbAtElThyqqSUh76MQPISbtBVXhu3ZiJ1PEXPX6yznfOec7517bRD1fabWaGVWIlquunc8klZOnFpSeTYrSs9RLA9Sr6U4tkcvNEi7BFffO6+EdigjL7ZHu/k72I796i9zRiSJPwG4VHX0Z+AxRzNRrtksUvwf7+Gm3BtzzHPDTNgQCqwKXfZwSeNHHJz1OIT8JjtAq6xWtCLwGPLzYZi+3YV8DGMiT4VVuG7oiZpGzrZJhcs/hL49xtzH/Dy6bdfTsXYNY+5yluWO4D4neK/ZUvok/17X0HPBLsF+vuUlhfwX4j/rSfAJ4H1H0qZJ9dN7nR19frRTeBt4Fe9FwpwtN+2p1MXscGLHR9SXrmMgjONd1ZxKzpBeA71b4tNhj6JGoyFNp4GHgwUp9qplfmnFW5oTdy7NamcwCI49kv6fN5IAHgD+0rbyoBc3SOjczohbyS1drbq6pQdqumllRC/0ymTtej8gpbbuVwpQfyw66dqEZyxZKxtHpJn+tZnpnEdrYBbueF9qQn93S7HQGGHnYP7w6L+YGHNtd1FJitqPAR+hERCNOFi1i1alKO6RQnjKUxL1GNjwlMsiEhcPLYTEiT9ISbN15OY/jx4SMshe9LaJRpTvHr3C/ybFYP1PZAfwfYrPsMBtnE6SwN9ib7AhLwTrBDgUKcm06FSrTfSj187xPdVQWOk5Q8vxAfSiIUc7Z7xr6zY/+hpqwSyv0I0/QMTRb7RMgBxNodTfSPqdraz/sDjzKBrv4zu2+a2t0/HHzjd2Lbcc2sG7GtsL42K+xLfxtUgI7YHqKlqHK8HbCCXgjHT1cAdMlDetv4FnQ2lLasaOl6vmB0CMmwT/IPszSueHQqv6i/qluqF+oF9TfO2qEGTumJH0qfSv9KH0nfS/9TIp0Wboi/SRdlb6RLgU5u++9nyXYe69fYRPdil1o1WufNSdTTsp75BfllPy8/LI8G7AUuV8ek6fkvfDsCfbNDP0dvRh0CrNqTbV7LfEEGDQPJQadBtfGVMWEq3QWWdufk6ZSNsjG2PQjp3ZcnOWWing6noonSInvi0/Ex+IzAreevPhe+CawpgP1/pMTMDo64G0sTCXIM+KdOnFWRfQKdJvQzV1+Bt8OokmrdtY2yhVX2a+qrykJfMq4Ml3VR4cVzTQVz+UoNne4vcKLoyS+gyKO6EHe+75Fdt0Mbe5bRIf/wjvrVmhbqBN97RD1vxrahvBOfOYzoosH9bq94uejSOQGkVM6sN/7HelL4t10t9F4gPdVzydEOx83Gv+uNxo7XyL/FtFl8z9ZAHF4bBsrEwAAAAlwSFlzAAALEwAACxMBAJqcGAAABE9JREFUWAntVltPG1cQ/tZe24CNbxDAmNCWIqS2b7kQlMpNUBVUtW+t+kJ+WYrkRBX/AEGaVFWhlRABpRIPqdJUoSSWguy1wV4uwtft+Y45VqKsd5eql5eOBGt75/KdmTnfjLa5uWnBo1iWBU3T4Pf74fP5pBW/t1otNBp18YT4XfPora2me9FmYAYMhUKo1WowTROVSkWCyefzGBkZwdjYmNSp1arCpXcQrgAYnCemrK+vY2trC7u7uzg4OJAAqtUq4vE4MplPcHV6Gu++My4zQjsvojmVgE4CgQBOTk6wuLiIlZX76OkJIRKJdEAxM41GQwLS9RDmb9/GF59/BssS9fAg7ULaKDK4rus4Pj7GwsIClpeXRZrTGBgYkL+z9qr+zBDLEI9H8M2dO3j27HcEg0G0PGShKwA65cmz2SzW1lYxPj6Oer0uT0tw6o/Y+Znv/H5dgvjuwQOcnlbhP2tUm/N1frIFQIcEkMvlRPCfMDqals3XseryodlsIhyO4NcnT2AYRZkp+nISWwA0YHqPjo5kLd2cqAAK+P5+CYVCXt4KN1tHACrlKoCXJ4E3mw0cHppe1NEVAK3Z4SQZOj2vsIRe7LoCYOB0Oo3h4WHZYF6cKZAEXi5XPIF3BBAOh5FMJmXnK+duT9a8r68XT5/+BpIUwThJ17c0JOUahiHJyK2ZXg/SbLbEdUzIm+Rm1xUAS9Df3y9pls7dTqIAUK9QKGJycrJNRpxQDmILgPUmvZL1MpkMBF1LsnHrAzZeuXyAL7/6GleuXBLc4V4Cx2HELMzOzsrgHELFojO5cBSXyyY++vADJBJxySNumbPNADOmshCNRjE/P4/r1z8W/VDoDCG7rJL0fL725CQrepGuAGhMEHTEHWBqakpMwai8WnaO27oNxGIJXLw45qlk9OMIgAp0zNGaSqUwODiEugCjaXZm7b5JJhOyd1g+L2Ln6Q07XiMGfPEiJ7cgPcC2sRsw7fHNTenly9wZcDu9N9x3zwAD8xS9vb2CDw5x9963wmlTgrG72woodahrmkfSlj7s9BWMtzKglIPBgNwB83kDS0v3UTReCYd9XXuADhVg6i4trYC23CPpi6J8yy9n/zormXrJTaYuOGDv1R4eP/4FDx/+IK7f3vnqKsioVCqJnklhbu5TXL58CanRFAJiw2JDU9hb8rmxsWH5/T5Bt0GJ8PnzHRH0e4jfxZ5XwtDQBXGC0LnmAR1znSMRFQqG4IQBzMzM4NbcLUy+PyGD1+s1ccPEpN3e3ra4Pu3s/CEYbwurqz+KZtsX6C9IJ2RElR0J+Rz/eEoCoY9i0RBXNImbN2cxPX0VExPvyQVXy2bvWmtrP+PRow2B+FQEHpRkQ6O/UwiEnEI2DQZ7cO3aDG7cyEATQ8MKiKsVjcbkwKHSXz2xG2BmhPOCzWqaFbFnNKDzxBQG5ot/UngwldlYLC5D6Qz8X4iK+xYP/Ntg/gfwJ/muJoaHg9WOAAAAAElFTkSuQmCC";

    // session option key
    private static final String NO_TOS_KEY = "no-tos";

    // session option key
    private static final String ANONYMOUS_KEY = "anonymous";

    /**
     * Logged when the session holds no tester id greater than zero, before the anonymous option
     * and device accounts are checked.
     */
    private static final String ANONYMOUS_BUILD_MESSAGE = "This is an anonymous build, checking accounts";

    /**
     * Receives the reply to verifyHashedEmails. A JSON body with a testerId is saved as the
     * session tester, and the flow moves on. Any other body is shown as an exit message followed
     * by the device's account names.
     */
    private ResponseHandler verifyTesterHandler = new ResponseHandler() {
        @Override
        public void onSuccess(String responseBody) {
            super.onSuccess(responseBody);

            Log.v("TESTFAIRYSDK", "verifyTester returned " + responseBody);

            try {

                JSONObject result = new JSONObject(responseBody);
                // optInt falls back to -1 when the key is absent or not numeric, so -1 is what
                // selects the error branch below.
                int testerId = result.optInt("testerId", -1);
                String secret = result.optString("secret");

                if (testerId != -1) {
                    // Saving comes before the reload, and both come before proceedAfterUpload. By
                    // the time the main activity is started, the session asset has already been
                    // reloaded after the new tester was stored.
                    Bootstrap.getInstance().getSessionAsset().saveTester(testerId, secret);
                    Bootstrap.getInstance().reloadSessionAsset(WelcomeActivity.this);
                    proceedAfterUpload();
                } else {
                    // getString throws when the reply has neither testerId nor message. The catch
                    // below then shows the generic error instead.
                    String message = result.getString("message");

                    // Accounts of one fixed type are tried first. If none are found, the lookup is
                    // repeated with a null type, the same order verifyHashedEmails uses.
                    List<String> accountList = AccountUtils.getAccountNames(WelcomeActivity.this, "com.lanviza.app");

                    if (accountList.isEmpty()) {
                        accountList = AccountUtils.getAccountNames(WelcomeActivity.this, null);
                    }

                    // With message "Not found" and accounts a and b, the text becomes "Not
                    // found\nEmails on device: \n\t* a\n\t* b\n".
                    String emailDetail = message + "\n" + "Emails on device: \n";

                    for (String account : accountList) {
                        emailDetail += "\t* " + account + "\n";
                    }
                    Log.i("TESTFAIRYSDK", "verifyTester response with error message " + emailDetail);
                    showExitDialog(emailDetail);
                }

            } catch (Exception e) {
                // Malformed JSON and a missing message both land here. The user can only exit.
                Log.e("TESTFAIRYSDK", "Something died", e);
                showExitDialog(StringTable.GENERIC_ERROR);
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);

            // A ConnectException gets the connection message, and every other failure gets the
            // generic one. In both cases the dialog's only button finishes the activity.
            showExitDialog(error instanceof ConnectException ? StringTable.CONNECTION_ERROR : StringTable.GENERIC_ERROR);
        }
    };

    /**
     * Receives the reply to createTester. Both outcomes dismiss the spinner first, so it never
     * stays on screen under the dialog or the next activity.
     */
    private ResponseHandler createTesterHandler = new ResponseHandler() {
        @Override
        public void onSuccess(String responseBody) {
            super.onSuccess(responseBody);

            dismissProgress();

            Log.v("TESTFAIRYSDK", "createTester returned " + responseBody);

            try {

                JSONObject result = new JSONObject(responseBody);
                // getInt and getString throw if either field is missing. The catch then offers
                // Continue rather than saving a partial tester.
                int testerId = result.getInt("testerId");
                String secret = result.getString("secret");
                Bootstrap.getInstance().getSessionAsset().saveTester(testerId, secret);
                Bootstrap.getInstance().reloadSessionAsset(WelcomeActivity.this);

                proceedAfterUpload();

            } catch (Exception e) {
                Log.e("TESTFAIRYSDK", "Something died", e);
                // The user can still proceed after an unusable reply. The session is simply left
                // without a saved tester.
                showContinueDialog(StringTable.GENERIC_ERROR);
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);

            dismissProgress();

            Log.e("TESTFAIRYSDK", "createTester failed with " + content, error);

            String alertMessage = StringTable.GENERIC_ERROR;
            if (error instanceof ConnectException) {
                alertMessage = StringTable.CONNECTION_ERROR;
            }

            // Unlike a failed verification, a failed creation does not block the app. Continue
            // leads to proceedAfterUpload.
            showContinueDialog(alertMessage);
        }
    };

    /**
     * Every branch ends in launchMainActivity. The uploader is created only when a network is
     * available, and an upload is scheduled only when its pending count is above zero.
     */
    private void proceedAfterUpload() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Log.v("TESTFAIRYSDK", "Not connected to network, skipping event upload");
            launchMainActivity();
        } else {
            BackgroundUploader bkg = new BackgroundUploader(this, Bootstrap.APP_STATE_PROVIDER);

            // pendingCount is queried twice, once for this log line and once for the branch below.
            Log.v("TESTFAIRYSDK", "There are " + bkg.pendingCount() + " files waiting to be uploaded");

            if (bkg.pendingCount() == 0) {
                Log.v("TESTFAIRYSDK", "No anonymous events waiting");
                launchMainActivity();
            } else {
                bkg.scheduleUpload();
                launchMainActivity();
            }
        }
    }

    /**
     * Bootstrap is initialized before anything else because every later step reads the session
     * asset and options from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Try to initialize immediately
        Bootstrap.getInstance().initialize(this);

        // When the launcher starts this activity again (ACTION_MAIN with CATEGORY_LAUNCHER) while
        // it is not the root of its task, the activity finishes at once. The user is returned to
        // the existing task instead of running the consent flow a second time.
        if (!this.isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                Log.w("TESTFAIRYSDK", "isTaskRoot returned false, finishing early");
                finish();
                // The early return also skips the expire dialog below.
                return;
            }
        }

        // The extra must hold a serializable Action, or the cast throws. onResume checks the same
        // extra and stops early, so the dialog shown here is not covered by the welcome or account
        // dialogs.
        if (getIntent().hasExtra("expire")) {
            ((Action) getIntent().getSerializableExtra("expire")).showDialog(this);
        }
    }

    /**
     * Returns true if the session is configured to skip the terms of service
     *
     * @return true if ToS is not required
     */
    private boolean isTosSkipped() {
        // The no-tos session option bypasses the consent dialog entirely. No preference is written
        // in that case.
        return Bootstrap.getInstance().getSessionAsset().hasOption(NO_TOS_KEY);
    }

    /**
     * Returns true if this session is hashed-email mode
     *
     * @return true if hashed emails
     */
    private boolean isHashedEmailMode() {
        // When this option is set, checkSessionAndProceed verifies hashed emails before looking at
        // any stored tester id.
        return Bootstrap.getInstance().getOptions().getTesterEmailVerify();
    }

    /**
     * This runs on every resume, not only the first one. Coming back from the add-account settings
     * screen therefore re-runs checkSessionAndProceed, and the chooser is rebuilt with the new
     * account included.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // if expire dialog occurs, do not show welcome and verify dialogs
        if (getIntent().hasExtra("expire")) return;

        // always show tos if necessary
        if (isTosSkipped() || getPreferences(Activity.MODE_PRIVATE).getBoolean(StringTable.TOS_ACCEPTED_KEY, false)) {
            checkSessionAndProceed();
        } else {
            showWelcomeDialog();
        }
    }


    /**
     * Offers a single Continue button that leads to proceedAfterUpload. The dialog cannot be
     * cancelled, so the button is the only way on.
     */
    private void showContinueDialog(String message) {

        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.dismissSafely(dialog);

                proceedAfterUpload();
            }
        });

        final AlertDialog alertDialog = builder.create();
        // Showing is posted to the UI thread so the network callbacks can call this method. The
        // isFinishing check avoids attaching a window to an activity that is already closing.
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Same construction as showContinueDialog, but Exit only finishes this activity and the main
     * activity is never launched.
     */
    private void showExitDialog(String message) {

        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.dismissSafely(dialog);
                finish();
            }
        });

        final AlertDialog alertDialog = builder.create();
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Clears the field after dismissing, so a later call does not dismiss the same spinner again.
     */
    private void dismissProgress() {
        DialogUtils.dismissSafely(progressDialog);
        progressDialog = null;
    }

    /**
     * Sends the hashed account names together with the project and build ids from the session
     * asset. The reply goes to verifyTesterHandler. An empty account list produces an empty
     * hashedEmails value from buildEmailHashes.
     */
    private void verifyHashedEmails() {
        List<String> accountList = AccountUtils.getAccountNames(this, "com.lanviza.app");

        if (accountList.isEmpty()) {
            accountList = AccountUtils.getAccountNames(this, null);
        }

        final SessionConfig sessionAsset = Bootstrap.getInstance().getSessionAsset();
        ApiClient apiClient = new ApiClient(sessionAsset.getServerEndpoint());

        String hashedEmails = buildEmailHashes(accountList);
        String buildId = String.valueOf(sessionAsset.getBuildId());
        String projectId = String.valueOf(sessionAsset.getProjectId());
        RequestParams args = new RequestParams();
        args.put("hashedEmails", hashedEmails);
        args.put("projectId", projectId);
        args.put("buildId", buildId);

        apiClient.sendLogs(args, verifyTesterHandler);
    }

    /**
     * Joins the session's tester id, project id, build id and secret with hyphens. For example, 0,
     * 12, 34 and abc produce the token 0-12-34-abc. The reply goes to createTesterHandler.
     */
    private void createTester(String email) {
        final SessionConfig sessionAsset = Bootstrap.getInstance().getSessionAsset();
        ApiClient apiClient = new ApiClient(sessionAsset.getServerEndpoint());
        String token = sessionAsset.getTesterId() + "-" + sessionAsset.getProjectId() + "-" + sessionAsset.getBuildId() + "-" + sessionAsset.getSecret();
        RequestParams args = new RequestParams();
        args.put("email", email);
        args.put("token", token);
        apiClient.sendScreenshot(args, createTesterHandler);
    }

    /**
     * Stores the spinner in the progressDialog field so createTesterHandler can dismiss it. The
     * request is sent even when the activity is finishing and the spinner was not shown.
     */
    private void startTesterCreation(String email) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMax(0);
        progressDialog.setIcon(createIconDrawable());
        progressDialog.setMessage("Please Wait..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);

        if (!isFinishing()) {
            progressDialog.show();
        }
        createTester(email);
    }

    /**
     * Each name is lowercased before hashing, so names that differ only in case produce the same
     * hash. For the list ["Ann", "bob"] the result is md5Hex("ann") + "," + md5Hex("bob"), with no
     * trailing comma. An empty list returns "".
     */
    private String buildEmailHashes(List<String> accountNames) {
        String retval = "";
        if (accountNames.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(md5Hex(accountNames.get(0).toLowerCase()));
            for (int i = 1; i < accountNames.size(); i++) {
                sb.append(",");
                sb.append(md5Hex(accountNames.get(i).toLowerCase()));
            }
            retval = sb.toString();
        }
        return retval;
    }

    /**
     * Converts each digest byte to two lowercase hex digits. Adding 0x100 to the unsigned byte
     * always yields three hex digits, and substring(1, 3) drops the leading 1. Byte 0x0A gives
     * 266, which is "10a" and becomes "0a". Byte -1 gives 255 + 256 = 511, which is "1ff" and
     * becomes "ff". If anything throws, the error is logged and "" is returned.
     */
    private String md5Hex(String message) {
        String out = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes without a charset argument uses the platform default encoding.
            byte[] digest = md5.digest(message.getBytes());
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++)
                hexString.append(Integer.toHexString(0x0100 + (digest[i] & 0x00FF)).substring(1, 3));
            out = hexString.toString();
        } catch (Throwable e) {
            Log.e("TESTFAIRYSDK", "md5 Exception " + e.getMessage());
        }
        return out;
    }

    /**
     * The checks run in a fixed order: hashed-email mode first, then an existing tester id above
     * zero, then the anonymous session option, and finally the accounts on the device. One account
     * creates a tester directly, no accounts continue anonymously, and several accounts open a
     * chooser.
     */
    private void checkSessionAndProceed() {

        final SessionConfig sessionAsset = Bootstrap.getInstance().getSessionAsset();

        if (isHashedEmailMode()) {

            verifyHashedEmails();

        } else {

            if (sessionAsset.getTesterId() > 0) {

                proceedAfterUpload();

            } else {
                // no tester identifier
                Log.v("TESTFAIRYSDK", ANONYMOUS_BUILD_MESSAGE);

                if (sessionAsset.hasOption(ANONYMOUS_KEY)) {
                    proceedAfterUpload();
                } else {

                    // This is the single-argument lookup, not the type-filtered one used by the
                    // hashed-email path.
                    final List<String> accounts = AccountUtils.getAccountNames(this);

                    if (accounts.size() == 1) {
                        Log.d("TESTFAIRYSDK", StringTable.SINGLE_ACCOUNT_MESSAGE);
                        startTesterCreation(accounts.get(0));
                    } else if (accounts.size() == 0) {
                        Log.d("TESTFAIRYSDK", "No accounts available on the device, continuing as an anonymous session");
                        proceedAfterUpload();
                    } else {
                        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(this);
                        builder.setTitle(StringTable.CHOOSE_ACCOUNT_TITLE);
                        builder.setCancelable(false);

                        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                                android.R.layout.select_dialog_item);

                        for (String account : accounts) {
                            adapter.add(account);
                        }

                        // The add-account row is appended only when some activity handles
                        // ACTION_ADD_ACCOUNT. It always sits at index accounts.size(), after every
                        // account.
                        if (Bootstrap.getInstance().resolveIntentActivities(this, new Intent(Settings.ACTION_ADD_ACCOUNT)).size() > 0) {
                            adapter.add(StringTable.ADD_ACCOUNT_LABEL);
                        }

                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // With three accounts, positions 0 to 2 are accounts and position
                                // 3 is the add-account row. Any position at or past the account
                                // count therefore opens the settings screen.
                                if (item >= accounts.size()) {
                                    openAddAccountSettings();
                                } else {
                                    String email = adapter.getItem(item);
                                    Log.v("TESTFAIRYSDK", "You have selected email " + email);
                                    startTesterCreation(email);
                                }
                                DialogUtils.dismissSafely(dialog);
                            }
                        });

                        // The chooser cannot be cancelled, so the user has to pick an account or
                        // add one.
                        if (!isFinishing()) {
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * commit writes the flag synchronously. It is therefore stored before checkSessionAndProceed
     * runs, and a later onResume skips the welcome dialog.
     */
    private void markTosAccepted() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(StringTable.TOS_ACCEPTED_KEY, true);
        editor.commit();
    }


    /**
     * No result is read back. The chooser is refreshed by the next onResume, because this activity
     * has not finished.
     */
    private void openAddAccountSettings() {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        startActivity(intent);
    }

    /**
     * Decodes the dialog icon matching the screen density
     */
    private Drawable createIconDrawable() {
        // A density of DENSITY_HIGH (240 dpi) or more selects the larger icon. For example, 320
        // dpi uses the high icon and 160 dpi uses the low one. The icon is decoded again on each
        // call.
        byte[] iconBase64 = Base64.decode(getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH ? ICON_HIGH_DPI_BASE64 : ICON_LOW_DPI_BASE64, Base64.DEFAULT);
        ByteArrayInputStream iconStream = new ByteArrayInputStream(iconBase64);
        BitmapDrawable icon = new BitmapDrawable(getResources(), iconStream);
        return icon;
    }

    /**
     * Show welcome dialog if user didn't see it before
     */
    private void showWelcomeDialog() {
        Log.v("TESTFAIRYSDK", "Showing welcome dialog");

        // tester has to accept ToS
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(this);
        builder.setIcon(createIconDrawable());
        builder.setMessage(PRIVACY_MESSAGE);
        builder.setTitle(NOTICE_TITLE);
        builder.setPositiveButton("Yes", continueListener);
        builder.setNegativeButton("No", exitListener);
        builder.setCancelable(true);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();

        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Set by startTesterCreation and cleared by dismissProgress. It is only non-null while a
     * tester creation request is pending.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Consent is stored before the session check runs, so the welcome dialog is not shown again on
     * the next resume.
     */
    private DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            markTosAccepted();
            DialogUtils.dismissSafely(dialog);
            checkSessionAndProceed();
        }
    };

    /**
     * System.exit ends the whole process, not just this activity, so the app under test is never
     * started without consent.
     */
    private DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // force exit
            System.exit(0);
        }
    };

    /**
     * Treats cancelling the welcome dialog exactly like answering No.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // force exit
            System.exit(0);
        }
    };

    /**
     * Turns the manifest name into a loaded class. A leading dot is prefixed with the package
     * name, so ".Main" in package com.example.app becomes com.example.app.Main. If loading fails,
     * the method tries the package name, a dot and the given name once more. A second failure
     * propagates ClassNotFoundException.
     */
    private Class resolveActivityClass(String activityClassName) throws ClassNotFoundException {
        if (activityClassName.startsWith(".")) {
            // activity is in the same package as application
            Log.v("TESTFAIRYSDK", "Prefixing activity name with " + getPackageName());
            activityClassName = getPackageName() + activityClassName;
        }

        // Each name is recorded in Bootstrap before the load attempt that uses it, so Bootstrap
        // holds whichever name was tried last.
        Bootstrap.getInstance().setMainActivity(activityClassName);

        Class appActivityClass;

        try {
            appActivityClass = Class.forName(activityClassName);
        } catch (ClassNotFoundException e) {
            Log.v("TESTFAIRYSDK", "Can't load " + activityClassName + ", trying to prefix with " + getPackageName());
            Bootstrap.getInstance().setMainActivity(getPackageName() + "." + activityClassName);
            appActivityClass = Class.forName(getPackageName() + "." + activityClassName);
        }

        return appActivityClass;
    }

    /**
     * Open actual application to test.
     */
    private void launchMainActivity() {
        Class appActivityClass;
        try {
            finish();
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            String mainActivityClassName = info.metaData.getString("com.lanviza.sdk.mainActivity");
            Log.v("TESTFAIRYSDK", "Switching to " + mainActivityClassName);
            appActivityClass = resolveActivityClass(mainActivityClassName);
            // Copying the incoming intent passes its action, categories, data and extras on to the
            // main activity. Only the target class is replaced.
            Intent intent = new Intent(getIntent());
            intent.setClass(this, appActivityClass);
            startActivity(intent);
            // Passing zero for both animations suppresses the transition, so the switch to the
            // main activity shows no animation.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", StringTable.LAUNCH_MAIN_ACTIVITY_ERROR, e);
            System.exit(1);
        }
    }
}
