/*
 * Holds the string constants shared across the library: map and request keys, option names, thread
 * names, intent keys, log texts and dialog texts. Plain literals are compile-time constants that
 * the compiler copies into every class that reads them. Fields initialized through decode get
 * their values while StringTable initializes, and static initializers run top to bottom. decode
 * reads no static field, so calling it from these initializers works in any order.
 */
package com.lanviza;

/**
 * String constants. Most of them are stored rot13-encoded and decoded when the class loads.
 */
public class StringTable {

    /**
     * Unlike its neighbours, this value is not passed through decode, so callers get the text
     * exactly as written.
     */
    public static final String ENCODED_1 = "pbz.grfgsnvel.srrqonpxErcbegreRznvy";

    private static final String ENCODED_2 = decode("** Uryyb unkk0e! Guvf vf na rnfgre rtt, lbh ebpx! **");

    /**
     * As a compile-time constant, this and every other plain literal is copied into the classes
     * that use it; changing a value means recompiling those classes too.
     */
    public static final String UPGRADE_URL_KEY = "upgradeUrl";

    public static final String APP_NAME_KEY = "appName";

    public static final String NEW_VERSION_KEY = "newVersion";

    public static final String CODE_KEY = "code";

    public static final String FAIL_VALUE = "fail";

    public static final String OK_VALUE = "ok";

    public static final String UPGRADE_MANDATORY_KEY = "isUpgradeMandatory";

    public static final String CPU_KEY = "cpu";

    public static final String GPS_KEY = "gps";

    public static final String WIFI_KEY = "wifi";

    public static final String LOGCAT_KEY = "logcat";

    /**
     * SessionConfig.hasOption matches whole comma-separated parts exactly, so a part written with
     * a value, such as key=value, does not match the bare key.
     */
    public static final String SESSION_LENGTH_KEY = "session-length";

    public static final String NETWORK_KEY = "network";

    public static final String BATTERY_KEY = "battery";

    public static final String MEMORY_KEY = "memory";

    public static final String MIC_KEY = "mic";

    public static final String RECORD_AUDIO_KEY = "record-audio";

    public static final String ANONYMOUS_KEY = "anonymous";

    public static final String PHONE_SIGNAL_KEY = "phone-signal";

    public static final String SHAKE_KEY = "shake";

    public static final String SCREENSHOT_INTERVAL_KEY = "screenshot-interval";

    public static final String VIDEO_KEY = "video";

    public static final String DRAW_TREE_ERROR = "Exception while drawing view tree";

    public static final String TASK_NAME_KEY = "taskName";

    public static final String PACKAGE_NAME_KEY = "packageName";

    public static final String CLASS_NAME_KEY = "className";

    public static final String ICON_KEY = "icon";

    public static final String UTIME_KEY = "utime";

    public static final String STIME_KEY = "stime";

    public static final String THREADS_KEY = "threads";

    public static final String STATE_KEY = "state";

    public static final String RECORDER_THREAD_NAME = "lanviza-recorder";

    public static final String SCREENSHOT_THREAD_NAME = "lanviza-screenshot-handler";

    /**
     * Includes its value, so hasOption finds it only when the options string holds exactly
     * video=wifi as one comma-separated part, for example in key,video=wifi.
     */
    public static final String VIDEO_WIFI_OPTION = "video=wifi";

    public static final String VIDEO_QUALITY_KEY = "video-quality";

    public static final String VIDEO_ONLY_WIFI_KEY = "video-only-wifi";

    public static final String DATA_ONLY_WIFI_KEY = "data-only-wifi";

    public static final String VIDEO_FRONT_CAMERA_KEY = "video-front-camera";

    public static final String HIDE_USER_INPUT_KEY = "hide-user-input";

    public static final String RECORD_ON_BACKGROUND_KEY = "record-on-background";

    public static final String VERIFY_EMAIL_KEY = "verify-email";

    public static final String ANR_KEY = "anr";

    public static final String STACKTRACE_THREAD_NAME = "lanviza-stacktrace";

    /**
     * Prefixed with the package name, as the platform recommends for custom intent actions, so it
     * won't collide with other apps' actions.
     */
    public static final String BUILD_EXPIRED_ACTION = "com.lanviza.buildExpired";

    /**
     * From here on, values come from decode at class initialization, so they are not compile-time
     * constants; each read goes to this class and first triggers its initialization.
     */
    public static final String ENCODED_3 = decode("erfbyirqVagragNpgvivgvrf");

    public static final String ENCODED_4 = decode("vagragPngrtbel");

    public static final String ENCODED_5 = decode("vagragRkgen");

    public static final String ENCODED_6 = decode("grfgsnvel.frffvba.nqqRiragf");

    public static final String ENCODED_7 = decode("grfgsnvel.frffvba.nqqFperrafubg");

    public static final String ENCODED_8 = decode("grfgsnvel.frffvba.nqqOhvyqVasb");

    public static final String ENCODED_9 = decode("grfgsnvel.frffvba.nqqNhqvbErpbeqvat");

    public static final String ENCODED_10 = decode("grfgsnvel.frffvba.nqqPenfuErcbeg");

    public static final String ENCODED_11 = decode("grfgsnvel.frffvba.nqqHfreSrrqonpx");

    public static final String ENCODED_12 = decode("grfgsnvel.frffvba.fgnegFrffvba");

    public static final String ENCODED_13 = decode("grfgsnvel.frffvba.erfhzrFrffvba");

    public static final String ENCODED_14 = decode("grfgsnvel.frffvba.perngrGrfgre");

    public static final String ENCODED_15 = decode("grfgsnvel.frffvba.irevslGrfgre");

    public static final String ENCODED_16 = decode("grfgsnvel.frffvba.frgHfreQngn");

    public static final String ENCODED_17 = decode("grfgsnvel.frffvba.nqqNabalzbhfPenfu");

    public static final String ENCODED_18 = decode("grfgsnvel.frffvba.pybfrCerivbhfFrffvba");

    public static final String ENCODED_19 = decode("/flfgrz/ova/ybtpng -i oevrs");

    public static final String ENCODED_20 = decode("ABGVPR");

    public static final String ENCODED_21 = decode("Guvf ohvyq unf rkcverq.");

    public static final String ENCODED_22 = decode("Hcqngr Erdhverq");

    public static final String ENCODED_23 = decode("Guvf irefvba unf rkcverq. Cyrnfr hcqngr lbhe ncc abj.");

    public static final String ENCODED_24 = decode("Rkvg");

    public static final String ENCODED_25 = decode("pbz.grfgsnvel.grezfNccebirq");

    public static final String ENCODED_26 = decode("Fubjvat ohvyq rkcverq qvnybt");

    public static final String ENCODED_27 = decode("Fubjvat hctnqr erdhverq qvnybt");

    public static final String ENCODED_28 = decode("Pbhyqa'g pnyy znva npgvivgl");

    /**
     * Title of the feedback dialog.
     */
    public static final String DIALOG_TITLE = decode("Jbhyq lbh yvxr gb cebivqr srrqonpx ?");

    /**
     * Map key for the feedback label.
     */
    public static final String LABEL_KEY = decode("pbz.grfgsnvel.vagrag.rkgen.frffvbaGbxra");

    /**
     * Intent extra key for the feedback id.
     */
    public static final String FEEDBACK_ID_EXTRA = decode("pbz.grfgsnvel.vagrag.rkgen.srrqonpxOhaqyrVq");

    /**
     * Map key for the seconds elapsed since the session start time.
     */
    public static final String ELAPSED_KEY = decode("pbz.grfgsnvel.vagrag.rkgen.gvzrfgnzc");

    /**
     * Map key for the FeedbackOptions object.
     */
    public static final String FEEDBACK_OPTIONS_KEY = decode("pbz.grfgsnvel.vagrag.rkgen.srrqonpxBcgvbaf");

    /**
     * Decoded like the keys around it, but it is not among the six keys that
     * FeedbackController.showDialog puts into the startFeedback map.
     */
    public static final String ENCODED_29 = decode("pbz.grfgsnvel.vagrag.rkgen.freireRaqcbvag");

    /**
     * Map key for the ApiClient.
     */
    public static final String API_CLIENT_KEY = decode("pbz.grfgsnvel.vagrag.rkgen.erfgPyvrag");

    /**
     * Map key for the current screen name.
     */
    public static final String SCREEN_NAME_KEY = decode("pbz.grfgsnvel.vagrag.rkgen.fperraAnzr");

    /**
     * Map key for the screenshot bitmap.
     */
    public static final String SCREENSHOT_KEY = decode("pbz.grfgsnvel.vagrag.rkgen.fperrafubgOvgznc");

    /**
     * Logged when the feedback dialog is shown.
     */
    public static final String FEEDBACK_LOG_MESSAGE = decode("Fubjvat Cebivqr-Srrqonpx qvnybt");

    public static final String ENCODED_30 = decode("Srrqonpx frag fhpprffshyyl");

    public static final String ENCODED_31 = decode("Srrqonpx qryvirel snvyrq");

    public static final String ENCODED_32 = decode("Srrqonpx pnapryyrq");

    public static final String ENCODED_33 = decode("pbz.nqbor.nve.NVEJvaqbjFhesnprIvrj");

    public static final String ENCODED_34 = decode("pbz.nafpn.pbeban.bcraty.PbebanTYFhesnprIvrj");

    public static final String ENCODED_35 = decode("Bayl bar nppbhag ba qrivpr, fryrpgvat nhgbzngvpnyyl");

    public static final String ENCODED_36 = decode("Pnhtug bhg bs zrzbel reebe va fraqFperrafubg");

    public static final String ENCODED_37 = decode("gbxra");

    public static final String ENCODED_38 = decode("fgnegGvzr");

    public static final String ENCODED_39 = decode("qrivprQngn");

    public static final String ENCODED_40 = decode("vafgnyyreCnpxntrAnzr");

    public static final String ENCODED_41 = decode("ntragIrefvba");

    public static final String ENCODED_42 = decode("irefvba");

    public static final String ENCODED_43 = decode("Oynpx fperrafubg, vtabevat..");

    public static final String ENCODED_44 = decode("Fraqvat fperrafubg sbe npgvivgl: ");

    public static final String ENCODED_45 = decode("npgvivglAnzr");

    public static final String ENCODED_46 = decode("sebzNpgvivgl");

    public static final String ENCODED_47 = decode("vagragGlcr");

    public static final String ENCODED_48 = decode("vagragNpgvba");

    public static final String ENCODED_49 = decode("erdhrfgPbqr");

    public static final String ENCODED_50 = decode("qngn:vzntr/cat;onfr64,");

    public static final String ENCODED_51 = decode("Jung vf lbhe r-znvy ?");

    public static final String ENCODED_52 = decode("Nqq na r-znvy");

    public static final String ENCODED_53 = decode(".grfgsnvel.perqf");

    public static final String ENCODED_54 = decode("Na reebe bppheerq, cyrnfr gel ntnva yngre.");

    public static final String ENCODED_55 = decode("Pbhyq abg pbaarpg gb freire. Cyrnfr znxr fher argjbex vf ninvynoyr naq gel ntnva.");

    public static final String ENCODED_56 = decode("pbz.tbbtyr.nqf.NqIvrj");

    public static final String ENCODED_57 = decode("pbz.havgl3q.cynlre.HavglCynlre");

    public static final String ENCODED_58 = decode("wnin.hgvy.pbapheerag.PbapheeragYvaxrqDhrhr");

    public static final String ENCODED_59 = decode("zFhesnprUbyqre");

    public static final String ENCODED_60 = decode("Pbairegvat zFhesnprUbyqre gb bhe bja pynff sbe gur svefg gvzr");

    public static final String ENCODED_61 = decode("NveJvaqbjFhesnprIvrj vf abj cngpurq: ");

    public static final String ENCODED_62 = decode("Pbhyq abg nyybpngr fperrafubg ovgznc, bhg bs zrzbel reebe");

    // API method names (ApiClient, CrashReportSender): <base>?method=<name>
    public static final String TIMED_METHOD = "startSession";
    public static final String UPLOAD_METHOD = "resumeSession";
    public static final String COMPRESSED_METHOD = "addEvents";
    public static final String EVENTS_METHOD = "addScreenshot";
    public static final String SESSION_INFO_METHOD = "addSessionData";
    public static final String APP_INFO_METHOD = "addBuildInfo";
    public static final String CRASH_REPORT_METHOD = "addAnonymousCrash";
    public static final String FEEDBACK_METHOD = "addFeedback";
    public static final String VIDEO_METHOD = "addAudio";
    public static final String SCREENSHOT_METHOD = "createTester";
    public static final String LOGS_METHOD = "verifyTester";
    public static final String METRICS_METHOD = "setUserData";
    public static final String CONFIG_METHOD = "closeSession";

    // session start request keys (SessionController)
    public static final String APP_TOKEN_KEY = "token";
    public static final String SDK_VERSION_KEY = "sdkVersion";
    public static final String PLATFORM_KEY = "protocolVersion";
    public static final String START_TIME_KEY = "startTime";
    public static final String DEVICE_INFO_KEY = "deviceData";
    public static final String INSTALLER_KEY = "installerPackageName";

    /**
     * A single command line; -v brief selects logcat's short one-line format, showing priority,
     * tag and process id before each message.
     */
    public static final String LOGCAT_COMMAND = "logcat -v brief";

    // screenshots (ScreenshotCapturer, ViewCapturer)
    public static final String BLACK_SCREENSHOT_MESSAGE = "Black screenshot, ignoring";
    public static final String SCREENSHOT_SEND_FAILED = "Could not send screenshot";
    public static final String ACTIVITY_NAME_KEY = "activityName";
    public static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";
    /**
     * Ends with a dot, so it is a package prefix rather than a whole class name; a startsWith test
     * against a class name would match every class in that package.
     */
    public static final String ADDITIONAL_VIEW_CLASS = "com.google.android.gms.ads.";
    public static final String OVERLAY_SURFACE_CLASS = "android.view.SurfaceView";
    public static final String SOURCELESS_SURFACE_CLASS = "";
    /**
     * Names a field, not a class, in the form a reflective field lookup takes.
     */
    public static final String SURFACE_HOLDER_FIELD = "mSurfaceHolder";
    public static final String HOLDER_WRAP_MESSAGE = "Wrapping the surface holder";
    /**
     * Ends with a separator so a value can be appended straight after it.
     */
    public static final String HOLDER_WRAPPED_MESSAGE = "Surface holder wrapped: ";
    /**
     * A fully qualified class name, in the form Class.forName accepts.
     */
    public static final String GL_QUEUE_TYPE = "java.util.concurrent.ConcurrentLinkedQueue";
    public static final String BITMAP_OOM_MESSAGE = "Out of memory allocating the screenshot bitmap";

    // instrumented builds (internal/Bootstrap, WelcomeActivity, MessageAction)
    public static final String SHAKE_DIALOG_LOG = "Shake detected, asking for feedback";
    public static final String SHAKE_DIALOG_TITLE = "Would you like to send feedback?";
    /**
     * The trailing space lets a name be appended directly.
     */
    public static final String SCREENSHOT_SENT_LOG = "Sent screenshot of ";
    public static final String INTENT_SOURCE_KEY = "from";
    public static final String INTENT_REQUEST_CODE_KEY = "requestCode";
    public static final String INTENT_TYPE_KEY = "type";
    public static final String INTENT_ACTION_KEY = "action";
    public static final String INTENT_CATEGORIES_KEY = "categories";
    public static final String INTENT_EXTRAS_KEY = "extras";
    public static final String INTENT_RESOLVED_KEY = "resolvedBy";
    /**
     * These extra keys carry the package prefix, following the platform convention for extras
     * passed between components.
     */
    public static final String EXTRA_SESSION_TOKEN = "com.lanviza.extra.sessionToken";
    public static final String EXTRA_SESSION_TIME = "com.lanviza.extra.sessionTime";
    public static final String EXTRA_SERVER_ENDPOINT = "com.lanviza.extra.serverEndpoint";
    public static final String TOS_ACCEPTED_KEY = "tosAccepted";
    public static final String GENERIC_ERROR = "Something went wrong. Please try again later.";
    public static final String CONNECTION_ERROR = "Could not reach the server. Please check the network and try again.";
    public static final String SINGLE_ACCOUNT_MESSAGE = "One account on this device, using it";
    public static final String CHOOSE_ACCOUNT_TITLE = "Choose your e-mail";
    public static final String ADD_ACCOUNT_LABEL = "Add an account";
    public static final String LAUNCH_MAIN_ACTIVITY_ERROR = "Could not open the app's main activity";
    public static final String LOG_MESSAGE = "Showing the build's message dialog";
    public static final String TITLE = "Notice";
    public static final String MESSAGE = "This build cannot be used now.";

    /**
     * Rot13 for ASCII letters; every other character is kept as is.
     */
    static String decode(String string) {
        // Output length always equals input length, since each character maps to exactly one
        // character.
        StringBuilder sb = new StringBuilder(string.length());

        for (int i = 0; i < string.length(); ++i) {
            int c = string.charAt(i);
            // Each half of the alphabet shifts toward the other half, so applying decode twice
            // gives back the input. Example: "Ab1." gives 'A' 65 to 78 'N', 'b' 98 to 111 'o', and
            // keeps '1' and '.', for "No1.".
            if (c >= 'a' && c <= 'm') {
                c += 13;
            } else if (c >= 'A' && c <= 'M') {
                c += 13;
            } else if (c >= 'n' && c <= 'z') {
                // Letters outside ASCII, digits, spaces and punctuation such as '.' and '/' match
                // none of these ranges and are copied unchanged.
                c -= 13;
            } else if (c >= 'N' && c <= 'Z') {
                c -= 13;
            }

            // c only changes inside the ASCII letter ranges, so casting it back to char loses
            // nothing.
            sb.append((char) c);
        }

        return sb.toString();
    }
}
