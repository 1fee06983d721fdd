/*
 * Runs the sign-in screen: each provider button starts that provider's login and turns its token
 * into a Firebase sign-in, by credential for Google and Facebook, through OAuthProvider for Apple,
 * and through a server-issued custom token from requestFirebaseToken for Naver and Kakao.
 * handleFirebaseUser stores the signed-in user's uid and provider profile in
 * MainApplication.dataManagement and asks the shared ApiViewModel for the account status. The
 * LiveData observers then chain account status, user auth and device list requests; for a SIGN_IN
 * or JOINED account the master device goes to preferences and MainActivity starts a second later.
 * onStart repeats this for an already signed-in user.
 */
package com.prilenex.triples.auth;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.MainActivity;
import com.prilenex.triples.MainApplication;
import com.prilenex.triples.PreferenceManager;
import com.prilenex.triples.R;
import com.prilenex.triples.classmodels.ApiStatus;
import com.prilenex.triples.classmodels.DeviceInfo;
import com.prilenex.triples.classmodels.ThemeData;
import com.prilenex.triples.classmodels.UserAccountStatus;
import com.prilenex.triples.classmodels.UserAuthInfo;
import com.prilenex.triples.classmodels.UserDeviceListInfo;
import com.prilenex.triples.utils.ProgressBarUtil;
import com.prilenex.triples.viewmodels.ApiViewModel;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.common.model.AuthErrorCause;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.User;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate; used as the context for the Naver OAuth calls and for
     * every PreferenceManager write.
     */
    private Context context;
    /**
     * Null until setupAuth runs; the sign-out click checks it for that reason. signInWithApple
     * reassigns it from FirebaseAuth.getInstance().
     */
    private FirebaseAuth firebaseAuth;
    /**
     * Created in setupAuth, added in onStart and removed in onStop, so it only fires while the
     * activity is started.
     */
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Holds the user from the latest sign-in result or from onStart's check; each value is passed
     * straight on to handleFirebaseUser.
     */
    private FirebaseUser currentUser;
    private GoogleSignInClient googleSignInClient;
    private CallbackManager callbackManager;
    /**
     * Created in setupFacebook and registered on callbackManager on each facebookSignIn call.
     */
    private FacebookLoginCallback facebookLoginCallback;
    private OAuthLogin naverOAuthLogin;

    /**
     * These four Naver token values are filled only by the success branch of the Naver login
     * handler; accessToken is then exchanged for a Firebase token.
     */
    String accessToken;
    String refreshToken;
    long expiresAt;
    String tokenType;
    /**
     * Created in setupKakao; kakaoSignOut and kakaoUserInfo check for null because they can be
     * reached before it exists.
     */
    private UserApiClient kakaoUserApiClient;

    private AuthButton googleButton;
    private AuthButton facebookButton;
    private AuthButton appleButton;
    private AuthButton naverButton;
    private AuthButton kakaoButton;
    private AuthButton emailButton;
    private AuthButton guestButton;

    private ImageView signOutButton;

    OAuthProvider.Builder oAuthProviderBuilder;
    private ProgressBarUtil progressBar;
    boolean loginInProgress = false;
    final String TAG = "AuthActivity";

    /**
     * Sets up the Naver OAuth singleton with the client id, secret and name from string resources;
     * runs in initServices, before any Naver sign-in, sign-out or profile call can use
     * naverOAuthLogin.
     */
    private void initNaverLogin() {
        naverOAuthLogin = OAuthLogin.getInstance();
        naverOAuthLogin.init(this.context,getString(R.string.naver_oauth_client_id),getString(R.string.naver_oauth_client_secret), getString(R.string.naver_oauth_client_name));
    }

    /**
     * Must run after setContentView and before setupAuth, because the setup methods attach click
     * listeners to the button fields assigned here.
     */
    private void bindViews() {
        signOutButton = findViewById(R.id.image_view_sign_out);
        signOutButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Before setupAuth has set firebaseAuth, a tap on sign-out does nothing.
                if(firebaseAuth!=null) signOutAll();}
        });

        googleButton = findViewById(R.id.btn_google);
        facebookButton = findViewById(R.id.btn_facebook);
        appleButton = findViewById(R.id.btn_apple);
        naverButton = findViewById(R.id.btn_naver);
        kakaoButton = findViewById(R.id.btn_kakao);
        emailButton = findViewById(R.id.btn_email);
        guestButton = findViewById(R.id.btn_guest);
    }

    /**
     * Writes the theme data held in MainApplication.dataManagement to the log: the version, then
     * one line per pack, device, artist and company entry. It runs in onCreate before any sign-in,
     * so the theme data and each device's firmware info must already be loaded.
     */
    private void logDataManagementInfo() {
        LogHelper.log(false,TAG,"mDataManagement","VERSION : "+ MainApplication.dataManagement.getThemeData().getVersion());

        ThemeData themeData = MainApplication.dataManagement.getThemeData();

        for (int i = 0; i < themeData.getThemePackList().size(); i++) {
            LogHelper.log(false,TAG,"mDataManagement","PACK["+i+"] "+ themeData.themePackList.get(i).getName()+ " "+ themeData.themePackList.get(i).getId()+ " "+ themeData.themePackList.get(i).getDescription()+ " "+ themeData.themePackList.get(i).getImageUrl());
        }
        for (int i = 0; i < themeData.themeDeviceList.size(); i++) {
            LogHelper.log(false,TAG,"mDataManagement","DEVICE["+i+"] "+ themeData.themeDeviceList.get(i).getName()+ " "+ themeData.themeDeviceList.get(i).getDescription()+ " "+ themeData.themeDeviceList.get(i).getId()+ " "+ themeData.themeDeviceList.get(i).getLinkUrl()+ " "+ themeData.themeDeviceList.get(i).getFirmwareInfo().getVersion()+ " "+ themeData.themeDeviceList.get(i).getImageUrl()+ " "+ themeData.themeDeviceList.get(i).getFirmwareInfo().getFileUrl()+ " "+ themeData.themeDeviceList.get(i).getFirmwareInfo().getFileName());
        }
        for (int i = 0; i < themeData.themeArtistList.size(); i++) {
            LogHelper.log(false,TAG,"mDataManagement","ARTIST["+i+"] "+ themeData.themeArtistList.get(i).getName()+ " "+ themeData.themeArtistList.get(i).getDescription()+ " "+ themeData.themeArtistList.get(i).getId()+ " "+ themeData.themeArtistList.get(i).getImageUrl()+ " "+ themeData.themeArtistList.get(i).getLinkUrl()+ " ");
        }
        for (int i = 0; i < themeData.themeCompanyList.size(); i++) {
            LogHelper.log(false,TAG,"mDataManagement","COMPANY["+i+"] "+ themeData.themeCompanyList.get(i).getName()+ " "+ themeData.themeCompanyList.get(i).getDescription()+ " "+ themeData.themeCompanyList.get(i).getId()+ " "+ themeData.themeCompanyList.get(i).getLinkUrl()+ " "+ themeData.themeCompanyList.get(i).getImageUrl()+ " ");
        }
    }

    /**
     * Called from onDestroy to detach the observers that initViewModel attached to the static view
     * model.
     */
    private void unregisterObservers() {
        if(MainApplication.apiViewModel !=null)removeObservers();
    }

    /**
     * Removal is by reference, so it works only because the four observers are final fields, the
     * same instances initViewModel passed to observe.
     */
    private void removeObservers() {
        if(MainApplication.apiViewModel !=null)  {
            MainApplication.apiViewModel.getApiStatus().removeObserver(apiStatusObserver);
            MainApplication.apiViewModel.getUserAccountStatus().removeObserver(userAccountObserver);
            MainApplication.apiViewModel.getUserAuthInfo().removeObserver(userAuthObserver);
            MainApplication.apiViewModel.getUserDeviceListInfo().removeObserver(userDeviceListObserver);
        }
    }

    /**
     * Starts the Facebook login with the email and public_profile read permissions, then registers
     * facebookLoginCallback. The outcome arrives later through onActivityResult, which forwards it
     * to callbackManager, so registering after the login call still catches it.
     */
    private void facebookSignIn() {
        LogHelper.log(false,TAG,"FACEBOOK","facebookSignIn");
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.logInWithReadPermissions(this,  Arrays.asList("email", "public_profile") );
        loginManager.registerCallback(callbackManager, facebookLoginCallback);
    }

    /**
     * With no current Facebook token nothing happens. Otherwise a DELETE on the user's permissions
     * is sent, and LoginManager logs out only once that request completes, whatever its response.
     */
    private void facebookSignOut() {
        LogHelper.log(false,TAG,"FACEBOOK","facebookSignOut");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken == null) return;
        GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {LoginManager.getInstance().logOut();}
        });
        graphRequest.executeAsync();
    }

    /**
     * Turns the Facebook access token into a Firebase credential. The listener is tied to this
     * activity, and on failure handleFirebaseUser receives null, which changes nothing.
     */
    private void facebookWithFirebaseAuth(AccessToken token) {
        LogHelper.log(false,TAG,"FACEBOOK","facebookWithFirebaseAuth:token : "+token);
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            currentUser = firebaseAuth.getCurrentUser();
                            LogHelper.log(false,TAG,"FACEBOOK","facebookWithFirebaseAuth:success. : "+currentUser);
                            handleFirebaseUser(currentUser);
                        } else {
                            LogHelper.log(false,TAG,"FACEBOOK","facebookWithFirebaseAuth:failed. : "+task.getException());
                            handleFirebaseUser(null);
                        }
                    }
                });
    }

    /**
     * Returns a Task that POSTs {"token": token} as JSON to the social_server_url resource plus
     * "/" plus path and resolves with the response's firebase_token string. For example, path
     * "verifyKakaoToken" posts to that server's /verifyKakaoToken. A Volley error or a response
     * without firebase_token fails the task instead.
     */
    private Task requestFirebaseToken(String path, String token) {
        final TaskCompletionSource taskSource = new TaskCompletionSource();

        // A new Volley queue is created on every call, not shared, and stopped once the task ends.
        RequestQueue queue = Volley.newRequestQueue(AuthActivity.this);
        String socialServerUrl = getResources().getString(R.string.social_server_url);
        String url = socialServerUrl + "/" + path;

        Map params = new HashMap<>();
        params.put("token", token);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                new JSONObject(params),
                response -> {
                    try {
                        // getString throws JSONException when firebase_token is missing; the catch
                        // turns that into a failed task rather than a crash.
                        String firebaseToken = response.getString("firebase_token");
                        taskSource.setResult(firebaseToken);
                    } catch (Exception e) {
                        taskSource.setException(e);
                    }
                },
                error -> {
                    Log.e(TAG, error.toString());
                    taskSource.setException(error);
                }) {
            @Override protected Map getParams() {
                Map params = new HashMap<>();
                params.put("token", token);
                return params;
            }
        };

        queue.add(request);
        taskSource.getTask().addOnCompleteListener(done -> queue.stop());
        return taskSource.getTask();
    }

    /**
     * Logs, for each signing certificate of this package, the Base64 text of its SHA digest ("SHA"
     * resolves to SHA-1), the key hash that provider consoles such as Kakao's match against the
     * app.
     */
    private void printKeyHash() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo == null)
            Log.e("KeyHash", "KeyHash:null");

        for (Signature signature : packageInfo.signatures)
        {
            try
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash", android.util.Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
            catch (NoSuchAlgorithmException e)
            {
                Log.e("KeyHash", "Unable to get MessageDigest. signature=" + signature, e);
            }
        }
    }

    /**
     * getResult(ApiException.class) throws when the Google sign-in was cancelled or failed, and
     * that path hands null to handleFirebaseUser. The ID token is present only because setupGoogle
     * requested it.
     */
    private void handleGoogleSignInResult(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String userName = account.getDisplayName();
            String idToken = account.getIdToken();
            LogHelper.log(false,TAG,"GOOGLE","googleAuthTask:success : "+userName);
            firebaseAuthWithGoogle(idToken);
        } catch (ApiException e) {
            LogHelper.log(false,TAG,"GOOGLE","googleAuthTask:failed : "+e);
            handleFirebaseUser(null);
        }
    }

    private void googleSignIn() {
        LogHelper.log(false,TAG,"GOOGLE","googleSignIn");
        // The same literal is declared in onActivityResult; the two must stay equal or the Google
        // result is never handled.
        final int GOOGLE_LOGIN_REQUEST = 9001;
        startActivityForResult(googleSignInClient.getSignInIntent(), GOOGLE_LOGIN_REQUEST);
    }

    /**
     * Signs the Google client out so the next sign-in shows the account choice again; the null
     * passed on completion leaves all stored state as it is.
     */
    private void googleSignOut() {
        LogHelper.log(false,TAG,"GOOGLE","googleSignOut");
        googleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                handleFirebaseUser(null);
            }
        });
    }

    private void firebaseAuthWithGoogle(String idToken) {
        LogHelper.log(false,TAG,"GOOGLE","firebaseAuthWithGoogle");
        // Only the Google ID token is used; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    currentUser = firebaseAuth.getCurrentUser();
                    LogHelper.log(false,TAG,"GOOGLE","signInWithCredential:success : "+currentUser);
                    handleFirebaseUser(currentUser);
                } else {
                    LogHelper.log(false,TAG,"GOOGLE","signInWithCredential:failure : "+task.getException());
                    handleFirebaseUser(null);
                }
            }
        });
    }

    /**
     * Writes the master device preferences first, then shows the progress bar and starts
     * MainActivity after a 1000 ms delay. It is reached only from userDeviceListObserver, after
     * saveDeviceList has set the master device.
     */
    private void gotoMainActivity() {
        LogHelper.log(false,TAG,"gotoMainActivity","");
        updatePreferenceManager();
        showProgress();
        new Handler().postDelayed(() -> {
            startMainActivity();
        }, 1000);
    }

    /**
     * Immersive sticky mode hides the navigation bar; onWindowFocusChanged reapplies it whenever
     * the window regains focus.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
        );
    }

    /**
     * When KakaoTalk login is available, loginWithKakaoTalk is used; otherwise
     * loginWithKakaoAccount. Both report through kakaoLoginCallback.
     */
    private void kakaoSignIn() {
        LogHelper.log(false,TAG,"KAKAO","kakaoSignIn");
        if(kakaoUserApiClient.isKakaoTalkLoginAvailable(this)) {
            // setupKakao hides the button when KakaoTalk login is unavailable at setup time, so
            // the account branch below is reached only if availability changes after that.
            kakaoUserApiClient.loginWithKakaoTalk(this, kakaoLoginCallback);
        } else {
            kakaoUserApiClient.loginWithKakaoAccount(this, kakaoLoginCallback);
        }
    }

    /**
     * Hides the Kakao button when KakaoTalk login is not available, which is the same case where
     * kakaoSignIn falls back to loginWithKakaoAccount.
     */
    private void updateKakaoButtonVisibility() {
        if(!kakaoUserApiClient.isKakaoTalkLoginAvailable(this)) {
            kakaoButton.setVisibility(View.GONE);
        }
    }

    /**
     * Logs out of the Kakao session asynchronously; the outcome is only logged. Returning null
     * satisfies the Kotlin Function1 signature from Java.
     */
    private void kakaoSignOut() {
        LogHelper.log(false,TAG,"KAKAO","kakaoSignOut");
        if (kakaoUserApiClient != null) {
            kakaoUserApiClient.logout(new Function1<Throwable, Unit>() {
                @Override
                public Unit invoke(Throwable error) {
                    if (error != null) {
                        LogHelper.log(false,TAG,"KAKAO","SignOut:failed : "+error);
                    } else {
                        LogHelper.log(false,TAG,"KAKAO","SignOut:success");
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Fetches the Kakao user profile and only logs its id, email, nickname and image URL; nothing
     * is stored.
     */
    private void kakaoUserInfo() {
        LogHelper.log(false,TAG,"KAKAO","kakaoUserInfo");
        if (kakaoUserApiClient != null) {
            kakaoUserApiClient.me(new Function2<User, Throwable, Unit>() {
                @Override
                public Unit invoke(User user, Throwable error) {
                    if (error != null) {
                        LogHelper.log(false,TAG,"KAKAO","UserInfo:failed : "+error);
                    } else {
                        // The chained getters expect the account and profile objects to be present
                        // in the response.
                        LogHelper.log(false,TAG,"KAKAO","UserInfo:success : \n"
                                +"id : "+user.getId()+"\n"
                                +"email : "+user.getKakaoAccount().getEmail()+"\n"
                                +"name : "+user.getKakaoAccount().getProfile().getNickname()+"\n"
                                +"ProfileImageUrl : "+user.getKakaoAccount().getProfile().getProfileImageUrl()
                        );
                    }

                    return null;
                }
            });
        }
    }

    /**
     * Exchanges the Kakao access token at the verifyKakaoToken path for a Firebase custom token,
     * then signs in with it. If the exchange failed, getResult rethrows inside then, so the
     * chained task fails and the listener passes null. This listener is not bound to the activity,
     * unlike the Google and Facebook ones.
     */
    private void firebaseAuthWithKakao(String token) {
        requestFirebaseToken("verifyKakaoToken", token)
                .continueWithTask(new Continuation<String, Task<AuthResult>>() {
                    @Override
                    public Task<AuthResult> then(@NonNull Task task) {
                        String firebaseToken = (String) task.getResult();
                        LogHelper.log(false,TAG,"KAKAO","firebaseToken");
                        return FirebaseAuth.getInstance().signInWithCustomToken(firebaseToken);
                    }
                }).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            currentUser = firebaseAuth.getCurrentUser();
                            LogHelper.log(false,TAG,"KAKAO","kakaoWithFirebaseAuth:Success : "+currentUser);
                            handleFirebaseUser(currentUser);
                        } else {
                            LogHelper.log(false,TAG,"KAKAO","kakaoWithFirebaseAuth:Failed :"+task.getException());
                            handleFirebaseUser(null);
                        }
                    }
                });
    }

    /**
     * Receives the result of both Kakao login paths. An error is matched by its toString against
     * each AuthErrorCause to choose a log text; a token starts the Firebase exchange and a profile
     * fetch; both null only logs.
     */
    Function2 kakaoLoginCallback = new Function2<OAuthToken, Throwable, Unit>() {
        @Override
        public Unit invoke(OAuthToken oAuthToken, Throwable throwable) {
            if (throwable != null) {
                LogHelper.log(false,TAG,"KAKAO", "signIn:failed : " + throwable);

                // Each branch only picks which text is logged; no branch retries or changes state,
                // and an unmatched error falls to the last one.
                if(throwable.toString().equals(AuthErrorCause.AccessDenied.toString()))LogHelper.log(false,TAG,"KAKAO","접근이 거부 됨(동의 취소)");
                else if(throwable.toString().equals(AuthErrorCause.InvalidClient.toString()))LogHelper.log(false,TAG,"KAKAO","유효하지 않은 앱");
                else if(throwable.toString().equals(AuthErrorCause.InvalidGrant.toString()))LogHelper.log(false,TAG,"KAKAO","인증 수단이 유효하지 않아 인증할 수 없는 상태");
                else if(throwable.toString().equals(AuthErrorCause.InvalidRequest.toString()))LogHelper.log(false,TAG,"KAKAO","요청 파라미터 오류");
                else if(throwable.toString().equals(AuthErrorCause.InvalidScope.toString()))LogHelper.log(false,TAG,"KAKAO","유효하지 않은 scope ID");
                else if(throwable.toString().equals(AuthErrorCause.Misconfigured.toString()))LogHelper.log(false,TAG,"KAKAO","설정이 올바르지 않음(android key hash)");
                else if(throwable.toString().equals(AuthErrorCause.ServerError.toString()))LogHelper.log(false,TAG,"KAKAO","서버 내부 에러");
                else if(throwable.toString().equals(AuthErrorCause.Unauthorized.toString()))LogHelper.log(false,TAG,"KAKAO","앱이 요청 권한이 없음");
                else LogHelper.log(false,TAG,"KAKAO","기타 에러");


            } else if (oAuthToken != null) {
                LogHelper.log(false,TAG,"KAKAO", "signIn:success");
                // The Firebase exchange and the profile fetch start independently; the profile log
                // does not wait for the Firebase sign-in.
                firebaseAuthWithKakao(oAuthToken.getAccessToken());
                kakaoUserInfo();
            } else {
                LogHelper.log(false,TAG,"KAKAO", "token == null / error == null");
            }
            return null;
        }
    };

    /**
     * Runs in initServices, ahead of setupFacebook, which creates the CallbackManager.
     */
    private void initFacebookSdk() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(getApplication());
    }

    /**
     * Runs in initServices, ahead of setupKakao creating the UserApiClient.
     */
    private void initKakaoSdk() {
        KakaoSdk.init(this, getString(R.string.kakao_app_key));
    }

    private void initViewModel() {
        // The view model is scoped to this activity but published through the static
        // MainApplication.apiViewModel, which handleFirebaseUser and the observers read. It must
        // exist before onStart calls handleFirebaseUser.
        MainApplication.apiViewModel = new ViewModelProvider(this).get(ApiViewModel.class);
        MainApplication.apiViewModel.getApiStatus().observe(this,  apiStatusObserver);
        MainApplication.apiViewModel.getUserAccountStatus().observe(this,  userAccountObserver);
        MainApplication.apiViewModel.getUserAuthInfo().observe(this,  userAuthObserver);
        MainApplication.apiViewModel.getUserDeviceListInfo().observe(this,  userDeviceListObserver);
    }

    /**
     * Only logs the name and status of each API call the view model reports.
     */
    private final Observer apiStatusObserver = new Observer<ApiStatus>() {
        @Override
        public void onChanged(ApiStatus apiStatus) {LogHelper.log(false,TAG,"ApiStatusObserver","[NAME] "+apiStatus.getName()+" [STATUS] "+apiStatus.getStatus());}
    };

    /**
     * Last status seen by userAccountObserver; userDeviceListObserver reads it to decide whether
     * to open MainActivity, and a null status resets it to "".
     */
    String accountStatus = "";

    /**
     * Second step of the chain that handleFirebaseUser starts. Only "SIGN_IN" or "JOINED" go on to
     * requestUserAuth with the uid and auth info handleFirebaseUser stored; for example "JOINED"
     * continues, while any other status is only recorded and the chain stops.
     */
    final Observer userAccountObserver = new Observer<UserAccountStatus>() {
        @Override
        public void onChanged(UserAccountStatus userAccountStatus) {
            if(userAccountStatus != null) {
                LogHelper.log(false,TAG,"UserAccountStatusObserver",userAccountStatus.getUserId()+" "+userAccountStatus.getStatus());
                accountStatus = userAccountStatus.getStatus();

                if("SIGN_IN".equals(accountStatus) || "JOINED".equals(accountStatus)) {
                    MainApplication.apiViewModel.requestUserAuth(MainApplication.dataManagement.getUserId(), MainApplication.dataManagement.getUserInfo().getAuthInfo());
                }
            }
            else {
                LogHelper.log(false,TAG,"UserAccountStatusObserver","NULL");
                accountStatus = "";
            }
        }
    };

    /**
     * Third step: any non-null auth info requests the device list for its user id, whatever its
     * status.
     */
    final Observer userAuthObserver = new Observer<UserAuthInfo>() {
        @Override
        public void onChanged(UserAuthInfo userAuthInfo) {
            if(userAuthInfo != null) {
                LogHelper.log(false,TAG,"UserAuthInfoObserver",userAuthInfo.getUserId()+" "+ userAuthInfo.getStatus());
                MainApplication.apiViewModel.requestUserDeviceList(userAuthInfo.getUserId());
            }
            else LogHelper.log(false,TAG,"UserAuthInfoObserver","NULL");
        }
    };

    /**
     * Last step: logs each device, saves the list so its first entry becomes the master device,
     * and opens MainActivity only while accountStatus is still SIGN_IN or JOINED. The list is
     * saved even when that check fails.
     */
    final Observer userDeviceListObserver = new Observer<UserDeviceListInfo>() {
        @Override
        public void onChanged(UserDeviceListInfo userDeviceListInfo) {
            if(userDeviceListInfo != null) {
                LogHelper.log(false,TAG,"UserDeviceListInfoObserver","USER ID : "+userDeviceListInfo.getUserId());

                for (int i = 0; i < userDeviceListInfo.getUserDeviceList().size(); i++) {
                    LogHelper.log(false,TAG,"UserDeviceListInfoObserver","USER DEVICE["+i+"] "+ userDeviceListInfo.getUserDeviceList().get(i).getDeviceName()+" "+ userDeviceListInfo.getUserDeviceList().get(i).getDeviceAddress()+" "+ userDeviceListInfo.getUserDeviceList().get(i).getDeviceAlias());
                }

                saveDeviceList(userDeviceListInfo);

                if("SIGN_IN".equals(accountStatus) || "JOINED".equals(accountStatus)) {
                    gotoMainActivity();
                }

            }
            else LogHelper.log(false,TAG,"UserDeviceListInfoObserver","NULL");}
    };

    /**
     * FLAG_ACTIVITY_NO_ANIMATION skips the transition, and finish removes this screen so Back from
     * MainActivity does not return to it.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * The handler runs when the Naver login activity returns. On success it reads the token data
     * from OAuthLogin, then starts the Firebase exchange and the profile request; on failure it
     * logs the last error code and description and stops.
     */
    private void naverSignIn() {
        LogHelper.log(false,TAG,"NAVER","naverSignIn");

        OAuthLoginHandler naverLoginHandler = new OAuthLoginHandler() {
            @Override
            public void run(boolean success) {
                if (success) {
                    accessToken = naverOAuthLogin.getAccessToken(context);
                    refreshToken = naverOAuthLogin.getRefreshToken(context);
                    expiresAt = naverOAuthLogin.getExpiresAt(context);
                    tokenType = naverOAuthLogin.getTokenType(context);

                    // Tokens are logged as "[hidden]" when present, so their values do not reach
                    // the log.
                    LogHelper.log(false,TAG,"NAVER","LoginData:accessToken : "+(accessToken != null ? "[hidden]" : null));
                    LogHelper.log(false,TAG,"NAVER","LoginData:refreshToken : "+(refreshToken != null ? "[hidden]" : null));
                    LogHelper.log(false,TAG,"NAVER","LoginData:expiresAt : "+expiresAt);
                    LogHelper.log(false,TAG,"NAVER","LoginData:tokenType : "+tokenType);

                    firebaseAuthWithNaver(accessToken);
                    naverUserInfo();

                } else {
                    String errorCode = naverOAuthLogin.getLastErrorCode(context).getCode();
                    String errorDesc = naverOAuthLogin.getLastErrorDesc(context);
                    LogHelper.log(false,TAG,"NAVER","errorCode:" + errorCode + ", errorDesc:" + errorDesc);
                }
            }
        };

        naverOAuthLogin.startOauthLoginActivity(this, naverLoginHandler);
    }

    /**
     * logout runs at once on this thread, while the logoutAndDeleteToken call in DeleteTokenTask runs
     * on a background thread.
     */
    private void naverSignOut() {
        LogHelper.log(false,TAG,"NAVER","naverSignOut");
        // Skipped when initNaverLogin has not set naverOAuthLogin.
        if (naverOAuthLogin != null) {
            naverOAuthLogin.logout(this.context);
            new DeleteTokenTask(this.context, naverOAuthLogin).execute();
        }
    }

    /**
     * Runs the profile request on a background thread; its result is only logged.
     */
    private void naverUserInfo() {
        LogHelper.log(false,TAG,"NAVER","naverUserInfo");
        if (naverOAuthLogin != null) {
            new naverRequestApiTask(this.context, naverOAuthLogin).execute();
        }
    }

    /**
     * Same two-step flow as firebaseAuthWithKakao, using the verifyNaverToken path: the exchanged
     * custom token signs in to Firebase, and a failure at either step passes null.
     */
    private void firebaseAuthWithNaver(String token) {
        requestFirebaseToken("verifyNaverToken", token)
                .continueWithTask(new Continuation<String, Task<AuthResult>>() {
                    @Override
                    public Task<AuthResult> then(@NonNull Task task) {
                        String firebaseToken = (String) task.getResult();
                        LogHelper.log(false,TAG,"NAVER","firebaseToken");
                        return FirebaseAuth.getInstance().signInWithCustomToken(firebaseToken);
                    }
                }).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            currentUser = firebaseAuth.getCurrentUser();
                            LogHelper.log(false,TAG,"NAVER","naverWithFirebaseAuth:Success : "+currentUser);
                            handleFirebaseUser(currentUser);
                        } else {
                            LogHelper.log(false,TAG,"NAVER","naverWithFirebaseAuth:Failed :"+task.getException());
                            handleFirebaseUser(null);
                        }
                    }
                });
    }

    /**
     * A static nested class holds no reference to the outer activity beyond the context passed in.
     */
    public static class DeleteTokenTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final OAuthLogin naverOAuthLogin;

        // 생성자
        public DeleteTokenTask(Context context, OAuthLogin naverOAuthLogin) {
            this.context = context;
            this.naverOAuthLogin = naverOAuthLogin;
        }

        // 백그라운드에서 실행되는 작업
        @Override
        protected Boolean doInBackground(Void... voids) {
            // The result of logoutAndDeleteToken is only logged on failure; no onPostExecute uses it.
            boolean isSuccessDeleteToken = naverOAuthLogin.logoutAndDeleteToken(context);

            if (!isSuccessDeleteToken) {
                // Here the error code object is logged through String.valueOf, while naverSignIn
                // logs its getCode value.
                String errorCode = String.valueOf(naverOAuthLogin.getLastErrorCode(context));
                String errorDesc = naverOAuthLogin.getLastErrorDesc(context);
                LogHelper.log(false,"AuthActivity","NAVER","DeleteTokenTask:" +"\n"+"errorCode : " + errorCode + "\n"+"errorDesc:" + errorDesc);
            }

            return isSuccessDeleteToken;
        }
    }

    /**
     * Requests the Naver user profile on a background thread and parses the response in
     * onPostExecute on the main thread; the result is logged, not stored.
     */
    public static class naverRequestApiTask extends AsyncTask<Void, Void, String> {
        private final Context context;
        private final OAuthLogin naverOAuthLogin;

        // 생성자
        public naverRequestApiTask(Context context, OAuthLogin naverOAuthLogin) {
            this.context = context;
            this.naverOAuthLogin = naverOAuthLogin;
        }

        @Override
        protected void onPreExecute() {
        }

        // 백그라운드에서 API 요청 실행
        @Override
        protected String doInBackground(Void... voids) {
            String url = "https://openapi.naver.com/v1/nid/me";
            // requestApi receives the currently stored access token and the endpoint and returns
            // the response body, or null when the request fails.
            String accessToken = naverOAuthLogin.getAccessToken(context);
            return naverOAuthLogin.requestApi(context, accessToken, url);
        }

        @Override
        protected void onPostExecute(String content) {
            // Parsing ends at the first missing field, which raises JSONException and is printed.
            // A failed request (null content) is ignored.
            if (content == null) return;
            try {
                JSONObject loginResult = new JSONObject(content);
                // Only a resultcode of "00" is parsed further; any other code is dropped without a
                // log.
                if (loginResult.getString("resultcode").equals("00")) {
                    JSONObject response = loginResult.getJSONObject("response");
                    LogHelper.log(false,"AuthActivity","NAVER","response : "+ response.toString());

                    String id = response.getString("id");
                    String email = response.getString("email");
                    String name = response.getString("name");
                    String nickname = response.getString("nickname");
                    String gender = response.getString("gender");
                    String profileImage = response.getString("profile_image");
                    LogHelper.log(false,"AuthActivity","NAVER","\n" + "id : " + id +"\n" + "email : " + email + "\n" + "name : " + name+"\n" + "nickname : " + nickname +"\n" + "gender : " + gender+"\n" + "profile_image : " + profileImage);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the master device's name, address, alias, asset images and firmware version, plus
     * artist name, images and links, into shared preferences before MainActivity starts. It relies
     * on saveDeviceList having set the master device. With dataManagement null nothing is written.
     */
    private void updatePreferenceManager() {
        if(MainApplication.dataManagement != null) {
            DeviceInfo masterDeviceInfo = MainApplication.dataManagement.getMasterDeviceInfo();
            LogHelper.log(false,TAG,"updatePreferenceManager","masterDeviceInfo : "+masterDeviceInfo);
            String masterDeviceName = masterDeviceInfo.getDeviceName();
            String masterDeviceAddress = masterDeviceInfo.getDeviceAddress();
            String masterDeviceAlias = masterDeviceInfo.getDeviceAlias();
            String masterDeviceImage = MainApplication.dataManagement.getDeviceAsset(masterDeviceName, 0);
            String masterDeviceDFUImage = MainApplication.dataManagement.getDeviceAsset(masterDeviceName, 1);
            String masterDeviceRealSyncImage = MainApplication.dataManagement.getDeviceAsset(masterDeviceName, 5);
            String masterDeviceRealSyncServiceImage = MainApplication.dataManagement.getDeviceAsset(masterDeviceName, 6);
            String firmwareVersion = MainApplication.dataManagement.getFirmwareInfo(masterDeviceName).getVersion();
            String masterArtistName = MainApplication.dataManagement.getArtistName(masterDeviceName);
            // The artist image and link lookups use a fixed artist key, not the master device
            // name.
            String masterArtistSquareImage = MainApplication.dataManagement.getArtistImage("tripleS-V1", 0);
            String masterArtistHorizontalImage = MainApplication.dataManagement.getArtistImage("tripleS-V1", 1);
            String masterArtistUrl = MainApplication.dataManagement.getArtistLink("tripleS-V1", 0);
            String masterStore = MainApplication.dataManagement.getArtistLink("tripleS-V1", 1);

            // The name, address and alias keys were already written by saveDeviceList from the
            // same first list entry; they are written again here.
            PreferenceManager.setString(context, "SHARED_KEY_MASTER_DEVICE_NAME", masterDeviceName);
            PreferenceManager.setString(context, "SHARED_KEY_MASTER_DEVICE_ADDRESS", masterDeviceAddress);
            PreferenceManager.setString(context, "SHARED_KEY_MASTER_DEVICE_ALIAS", masterDeviceAlias);
            PreferenceManager.setString(context, "SHARED_KEY_MASTER_DEVICE_IMAGE", masterDeviceImage);
            PreferenceManager.setString(context, "SHARED_KEY_MASTER_DEVICE_FIRMWARE", firmwareVersion);
            PreferenceManager.setString(context, "SHARED_KEY_MASTER_DEVICE_DFU_IMAGE", masterDeviceDFUImage);
            PreferenceManager.setString(context, "SHARED_KEY_MASTER_DEVICE_REALSYNC_IMAGE", masterDeviceRealSyncImage);
            PreferenceManager.setString(context, "SHARED_KEY_MASTER_DEVICE_REALSYNC_SERVICE_IMAGE", masterDeviceRealSyncServiceImage);
            PreferenceManager.setString(context, "SHARED_KEY_MASTER_ARTIST_NAME", masterArtistName);
            PreferenceManager.setString(context, "SHARED_KEY_MASTER_ARTIST_IMAGE_SQUARE", masterArtistSquareImage);
            PreferenceManager.setString(context, "SHARED_KEY_MASTER_ARTIST_IMAGE_HORIZONTAL", masterArtistHorizontalImage);
            PreferenceManager.setString(context, "SHARED_KEY_MASTER_ARTIST_URL", masterArtistUrl);
            PreferenceManager.setString(context, "SHARED_KEY_MASTER_STORE", masterStore);
            // The work device address starts out equal to the master device address.
            PreferenceManager.setString(context, "SHARED_KEY_WORK_DEVICE_ADDRESS", masterDeviceAddress);
        }
    }

    /**
     * Does nothing when firebaseUser is null, since all work is inside the non-null branch; many
     * failure paths rely on that. For a user it collects the uid and top-level profile, then picks
     * the provider profile, and with a non-empty uid stores both in dataManagement and starts the
     * account status request.
     */
    final void handleFirebaseUser(FirebaseUser firebaseUser) {
        // These start as empty strings; photo URLs stay "" when absent, while email and names take
        // whatever the getters return, which may be null.
        String uid = new String();
        String email = new String();
        String displayName = new String();
        String photoUrl = new String();

        String authId = new String();
        String authName = new String();
        String authEmail = new String();
        String authPhoto = new String();
        String authProvider = new String();

        if (firebaseUser != null) {
            uid = firebaseUser.getUid();
            email = firebaseUser.getEmail();
            displayName = firebaseUser.getDisplayName();
            if (firebaseUser.getPhotoUrl() != null) photoUrl = firebaseUser.getPhotoUrl().toString();
            LogHelper.log(false,TAG,"FIREBASE","\n"+"uid : "+uid+"\n"+"displayName : "+displayName+"\n"+"email : "+email+"\n"+"photoUrl : "+photoUrl);
            // Every matching profile overwrites the auth fields, so the last match wins; for
            // example a Google profile followed by a Facebook one leaves Facebook values and the
            // Facebook provider type.
            for (UserInfo profile : firebaseUser.getProviderData()) {
                String fir_providerId = new String();
                String fir_uid = new String();
                String fir_displayName = new String();
                String fir_email = new String();
                String fir_photoUrl = new String();
                fir_providerId = profile.getProviderId();
                fir_uid = profile.getUid();
                fir_displayName = profile.getDisplayName();
                fir_email = profile.getEmail();
                if (profile.getPhotoUrl() != null) fir_photoUrl = profile.getPhotoUrl().toString();

                LogHelper.log(false,TAG,"FIREBASE","\n"+"providerId : "+fir_providerId+"\n"+"profile_uid : "+fir_uid+"\n"+"profile_name : "+fir_displayName+"\n"+"profile_email : "+fir_email+"\n"+"profile_photoUrl : "+fir_photoUrl);
                // contains makes these substring tests, checked in this order, so an id matching
                // more than one resource string takes the first branch listed.
                if (fir_providerId.contains(this.getString(R.string.firebase_providerId_google))) {
                    authId = fir_uid;
                    authName = fir_displayName;
                    authEmail = fir_email;
                    authPhoto = fir_photoUrl;
                    authProvider = this.getString(R.string.type_login_provider_google);
                } else if (fir_providerId.contains(this.getString(R.string.firebase_providerId_facebook))) {
                    authId = fir_uid;
                    authName = fir_displayName;
                    authEmail = fir_email;
                    authPhoto = fir_photoUrl;
                    authProvider = this.getString(R.string.type_login_provider_facebook);
                } else if (fir_providerId.contains(this.getString(R.string.firebase_providerId_apple))) {
                    authId = fir_uid;
                    authName = fir_displayName;
                    authEmail = fir_email;
                    authPhoto = fir_photoUrl;
                    authProvider = this.getString(R.string.type_login_provider_apple);
                } else if (fir_providerId.contains(this.getString(R.string.firebase_providerId_email))) {
                    // Naver and Kakao accounts are told apart by their uid; any other uid is skipped
                    if (fir_uid.contains(this.getString(R.string.firebase_providerId_uid_naver))) {
                        authId = fir_uid;
                        authName = fir_displayName;
                        authEmail = fir_email;
                        authPhoto = fir_photoUrl;
                        authProvider = this.getString(R.string.type_login_provider_naver);
                    } else if (fir_uid.contains(this.getString(R.string.firebase_providerId_uid_kakao))) {
                        authId = fir_uid;
                        authName = fir_displayName;
                        authEmail = fir_email;
                        authPhoto = fir_photoUrl;
                        authProvider = this.getString(R.string.type_login_provider_kakao);
                    }
                } else if (fir_providerId.contains(this.getString(R.string.firebase_providerId_password))) {
                    authId = fir_uid;
                    authName = fir_displayName;
                    authEmail = fir_email;
                    authPhoto = fir_photoUrl;
                    authProvider = this.getString(R.string.type_login_provider_email);
                }
            }
            LogHelper.log(false,TAG,"FIREBASE","\n"+"uid : "+uid+"\n"+"authId : "+authId+"\n"+"authName : "+authName+"\n"+"authEmail : "+authEmail+"\n"+"authPhoto : "+authPhoto+"\n"+"authProvider : "+authProvider);
            // Nothing is stored or requested unless the uid is non-empty.
            if(uid != null && uid.length()>0) {
                MainApplication.dataManagement.setUserId(uid);
                MainApplication.dataManagement.getUserInfo().getAuthInfo().setAuthId(authId);
                MainApplication.dataManagement.getUserInfo().getAuthInfo().setAuthName(authName);
                MainApplication.dataManagement.getUserInfo().getAuthInfo().setAuthEmail(authEmail);
                MainApplication.dataManagement.getUserInfo().getAuthInfo().setAuthPhoto(authPhoto);
                MainApplication.dataManagement.getUserInfo().getAuthInfo().setAuthProvider(authProvider);

                // Starts the chain continued by userAccountObserver; the progress bar is hidden
                // here and shown again only by gotoMainActivity.
                MainApplication.apiViewModel.requestUserAccountStatus(MainApplication.dataManagement.getUserId());
                hideProgress();
            }

        }
    }

    /**
     * Stores the whole device list and makes its first entry the master device, writing that
     * entry's name, address and alias to preferences. The list must hold at least one entry. With
     * dataManagement null nothing is saved.
     */
    private void saveDeviceList(UserDeviceListInfo userDeviceListInfo) {
        if(MainApplication.dataManagement != null) {
            MainApplication.dataManagement.setUserDeviceList(userDeviceListInfo.userDeviceList);
            MainApplication.dataManagement.setMasterDeviceInfo(MainApplication.dataManagement.getUserDeviceList().get(0));

            PreferenceManager.setString(context, "SHARED_KEY_MASTER_DEVICE_NAME", MainApplication.dataManagement.getUserDeviceList().get(0).getDeviceName());
            PreferenceManager.setString(context, "SHARED_KEY_MASTER_DEVICE_ADDRESS", MainApplication.dataManagement.getUserDeviceList().get(0).getDeviceAddress());
            PreferenceManager.setString(context, "SHARED_KEY_MASTER_DEVICE_ALIAS", MainApplication.dataManagement.getUserDeviceList().get(0).getDeviceAlias());
        }
    }

    /**
     * Package-private so AppleSignInClickListener can call it. A pending result from an earlier
     * provider flow is only logged, never passed to handleFirebaseUser, and a new flow starts
     * either way. Success goes to handleFirebaseUser; failure is only logged.
     */
    final void signInWithApple() {
        firebaseAuth = FirebaseAuth.getInstance();
        Task<AuthResult> pending = firebaseAuth.getPendingAuthResult();
        if(pending != null) {
            pending.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult) {Log.d(TAG, "checkPending:onSuccess:" + authResult);}
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {Log.w(TAG, "checkPending:onFailure", e);}
            });
        } else {
            Log.d(TAG, "pending: null");
        }

        // oAuthProviderBuilder is set for "apple.com" in setupApple.
        firebaseAuth.startActivityForSignInWithProvider(this, oAuthProviderBuilder.build())
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        currentUser = authResult.getUser();
                        LogHelper.log(false,TAG,"APPLE","startActivityForSignInWithProvider:Success. : "+currentUser);
                        handleFirebaseUser(currentUser);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "activitySignIn:onFailure", e);
                        LogHelper.log(false,TAG,"APPLE","startActivityForSignInWithProvider:Fail.");
                    }
                });
    }

    /**
     * Signs out of Firebase, then of each provider; the provider sign-outs run asynchronously and
     * independently. Both Firebase's sign-out listener and Google's completion pass null on, which
     * leaves stored state as it is.
     */
    private void signOutAll() {
        LogHelper.log(false,TAG,"FIREBASE","authSignOut");
        if(firebaseAuth != null)firebaseAuth.signOut();
        googleSignOut();
        facebookSignOut();
        kakaoSignOut();
        naverSignOut();
    }

    /**
     * Runs in onCreate before setupAuth and before onStart calls handleFirebaseUser, which needs
     * the view model.
     */
    private void setupViewModel() {
        initViewModel();
    }

    /**
     * The listener built here is only attached in onStart. Each setup method needs the button
     * bound by bindViews, and setupApple also builds the provider used by signInWithApple.
     */
    private void setupAuth() {
        firebaseAuth = FirebaseAuth.getInstance();

        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                // A signed-in user is only logged here; sign-in handling goes through the provider
                // callbacks and onStart.
                if (user != null) {
                    LogHelper.log(false,TAG,"FIREBASE","SIGIN-IN : "+user.getUid());
                } else {
                    LogHelper.log(false,TAG,"FIREBASE","SIGIN-OUT");
                    handleFirebaseUser(null);
                }
            }
        };

        setupGoogle();
        setupFacebook();
        setupKakao();
        setupNaver();
        setupApple();
    }

    /**
     * Logs the key hash, then initializes the Facebook, Kakao and Naver SDKs; onCreate runs this
     * before setupAuth.
     */
    private void initServices() {
        printKeyHash();

        initFacebookSdk();
        initKakaoSdk();
        initNaverLogin();
    }

    private void setupFacebook() {
        // onActivityResult forwards every result to this CallbackManager, so it must exist before
        // any activity result arrives.
        callbackManager = CallbackManager.Factory.create();
        facebookLoginCallback = new FacebookLoginCallback();
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {facebookSignIn();}
        });
    }

    private void setupGoogle() {
        // requestIdToken with the default_web_client_id resource is what makes getIdToken return
        // the token firebaseAuthWithGoogle needs; requestEmail adds the email.
        googleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build());
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {googleSignIn();
        }
        });
    }

    /**
     * The button gets its listener first and is then hidden when KakaoTalk login is unavailable.
     */
    private void setupKakao() {
        kakaoUserApiClient = new UserApiClient();
        kakaoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {kakaoSignIn();
        }
        });
        updateKakaoButtonVisibility();
    }

    /**
     * The OAuthLogin used on click was created earlier by initNaverLogin.
     */
    private void setupNaver() {
        naverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {naverSignIn();
        }
        });
    }

    /**
     * The Apple button uses the separate listener class, which holds this activity in its activity
     * field.
     */
    private void setupApple() {
        oAuthProviderBuilder = OAuthProvider.newBuilder("apple.com");
        AppleSignInClickListener appleSignInClickListener = new AppleSignInClickListener();
        appleSignInClickListener.activity = this;
        appleButton.setOnClickListener(appleSignInClickListener);
    }

    /**
     * progressBar is created in onCreate; the null check covers calls made before that.
     */
    public void hideProgress() {
        if(progressBar !=null) progressBar.hide();
    }

    public void showProgress() {
        if(progressBar !=null) progressBar.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to the Facebook callbackManager; only request code 9001 goes to
        // the Google handling.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        final int GOOGLE_LOGIN_REQUEST = 9001;
        if (requestCode == GOOGLE_LOGIN_REQUEST) {
            handleGoogleSignInResult(data);
        }
    }

    /**
     * Back closes this screen with finish.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        LogHelper.log(false,TAG,"LifeCycle","onCreate");
        // The steps after this depend on their order: views exist only after setContentView,
        // context must be set before initNaverLogin uses it, and initServices and setupViewModel
        // come before bindViews and setupAuth.
        super.onCreate(savedInstanceState);

        hideSystemUi();
        setContentView(R.layout.activity_auth);
        context = this;
        progressBar = new ProgressBarUtil(this);

        logDataManagementInfo();
        initServices();
        setupViewModel();
        bindViews();
        setupAuth();
    }

    @Override
    protected void onDestroy() {
        LogHelper.log(false,TAG,"LifeCycle","onDestroy");
        super.onDestroy();
        // Removes the four observers from the static view model by reference.
        unregisterObservers();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        LogHelper.log(false,TAG,"LifeCycle","onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        LogHelper.log(false,TAG,"LifeCycle","onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        LogHelper.log(false,TAG,"LifeCycle","onStart");
        super.onStart();
        // Attaches the auth listener and re-runs handleFirebaseUser for the current user, so an
        // already signed-in user goes through the server chain without tapping a button; with no
        // user nothing more happens.
        if (firebaseAuth != null) {
            firebaseAuth.addAuthStateListener(authStateListener);
            currentUser = firebaseAuth.getCurrentUser();
            handleFirebaseUser(currentUser);
        }
    }

    @Override
    protected void onStop() {
        LogHelper.log(false,TAG,"LifeCycle","onStop");
        super.onStop();
        // Detaching here means no auth callbacks reach this activity while it is stopped.
        if (authStateListener != null) {firebaseAuth.removeAuthStateListener(authStateListener);}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies immersive mode after a dialog or another activity took focus.
        if (hasFocus) {hideSystemUi();}
    }

    /**
     * An inner class so it can call the activity's methods. On success the Graph profile request
     * and the Firebase sign-in run in parallel; cancel and error are only logged, without
     * handleFirebaseUser.
     */
    public class FacebookLoginCallback implements FacebookCallback<LoginResult> {
        @Override
        public void onSuccess(LoginResult loginResult) {
            LogHelper.log(false,TAG,"FACEBOOK","FacebookLoginCallback:onSuccess : "+loginResult);
            requestUserInfo(loginResult.getAccessToken());
            facebookWithFirebaseAuth(loginResult.getAccessToken());
        }

        @Override
        public void onCancel() {
            LogHelper.log(false,TAG,"FACEBOOK","FacebookLoginCallback:onCancel");
        }

        @Override
        public void onError(FacebookException error) {
            LogHelper.log(false,TAG,"FACEBOOK","FacebookLoginCallback:onError : "+error.getMessage());
        }

        /**
         * Requests the Graph "me" object and logs its id, email and name; getString throws
         * JSONException when a field such as email is absent, and that exception is only printed.
         */
        public void requestUserInfo(AccessToken accessToken) {
            GraphRequest request = GraphRequest.newMeRequest(accessToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            if (object != null) {
                                LogHelper.log(false,TAG,"FACEBOOK","FacebookLoginCallback:requestMe : "+object.toString());
                                try {
                                    LogHelper.log(false,TAG,"FACEBOOK","FacebookLoginCallback:onCompleted : \n"
                                            +"id : "+object.getString("id")+"\n"
                                            +"email : "+object.getString("email")+"\n"
                                            +"displayName : "+object.getString("name")
                                    );
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

            Bundle parameters = new Bundle();
            // Of the requested fields, only id, name and email are read.
            parameters.putString("fields", "id,name,email,gender,birthday");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

}
