/*
 * Shows the signed-in user's profile and a settings menu. onAttach keeps the host activity and a
 * LanguageUtil built on it. onStart takes the shared DataManagement from the activity, fills the
 * photo, name, email and account views, and rebuilds the menu rows and their adapter. Tapping a
 * row reaches onItemSelected, which opens a dialog, asks the activity to show another screen or
 * page, or opens the store. onResume makes the fragment the activity's back-press listener, and
 * onDetach drops the activity reference.
 */
package com.prilenex.triples.my;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.MainActivity;
import com.prilenex.triples.PreferenceManager;
import com.prilenex.triples.R;
import com.prilenex.triples.adapter.MenuContainerViewAdapter;
import com.prilenex.triples.auth.AuthSignOutDialog;
import com.prilenex.triples.classmodels.DataManagement;
import com.prilenex.triples.classmodels.MenuContainerView;
import com.prilenex.triples.utils.AppInfoUtil;
import com.prilenex.triples.utils.LanguageUtil;

import java.util.ArrayList;
import java.util.List;

public class MyFragment extends Fragment implements MenuContainerViewAdapter.OnItemSelectedInterface, MainActivity.OnBackPressedListener {

    /**
     * onStart replaces this with the activity's own instance, which the menu rows and sign-out
     * dialog then read from.
     */
    private DataManagement dataManagement = new DataManagement();

    private MainActivity mainActivity;
    private Context context;

    private ImageView profileImage;
    private TextView nameText;
    private TextView emailText;
    private TextView accountText;

    private AuthSignOutDialog signOutDialog;
    private LanguageDialog languageDialog;

    /**
     * This is a raw list of MenuContainerView rows, and its order defines the positions handled in
     * onItemSelected.
     */
    private List menuItems;
    private MenuContainerViewAdapter menuAdapter;
    private RecyclerView recyclerView;

    LanguageUtil languageUtil;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // getActivity() is cast to MainActivity. This fails if the fragment is attached to any other
        // activity.
        mainActivity = (MainActivity)getActivity();
        // This is built once per attach, and both loadMenuItems and changeLanguage write the
        // language through it.
        languageUtil = new LanguageUtil(mainActivity);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here mainActivity is null, and handleBack and signOut check for that before using
        // it.
        mainActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on each resume, so the listener is set again whenever the fragment returns to
        // the foreground.
        mainActivity.setOnBackPressedListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        LogHelper.log(false, "[MyFragment]", "onStart", "");
        // The lookups below go through the activity, so the ids are searched in the whole activity
        // layout rather than only this fragment's view.
        dataManagement = mainActivity.getDataManagement();
        profileImage = mainActivity.findViewById(R.id.iv_profile);
        nameText = mainActivity.findViewById(R.id.tv_name);
        emailText = mainActivity.findViewById(R.id.tv_email);
        accountText = mainActivity.findViewById(R.id.tv_account);

        // If getUserInfo or getAuthInfo returns null here, this throws, because none of these calls are
        // checked.
        Glide.with(context).load(dataManagement.getUserInfo().getAuthInfo().getAuthPhoto()).circleCrop().into(profileImage);
        nameText.setText(dataManagement.getUserInfo().getAuthInfo().getAuthName());
        emailText.setText(dataManagement.getUserInfo().getAuthInfo().getAuthEmail());
        accountText.setText(dataManagement.getUserInfo().getAuthInfo().getAuthId());

        loadMenuItems();

        recyclerView = mainActivity.findViewById(R.id.menu_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // menuItems is rebuilt on every onStart call, so the adapter gets a fresh list each time.
        menuAdapter = new MenuContainerViewAdapter(getContext(), menuItems);
        menuAdapter.setOnItemSelectedListener(this);
        recyclerView.setAdapter(menuAdapter);
    }


    @Override
    public void onItemSelected(View v, int position) {
        LogHelper.log(false, "[MyFragment]", "onItemSelected", "Pos"+position);

            // The case numbers must match the order in which loadMenuItems adds rows. Inserting a
            // row shifts every action after it. Position 8 is the check-version row, and it opens
            // the store page for this package. Position 9 is the control-panel row.
            switch (position) {
                // The cases follow the rows in loadMenuItems: 0 is sign-out, 1 is language, 2 is
                // notices, 3 is FAQ, 4 to 6 are web pages and 7 is open-source licenses.
                case 0:
                    showSignOutDialog();
                    break;
                case 1:
                    showLanguageDialog();
                    break;
                case 2:
                    mainActivity.loadNoticeList();
                    break;
                case 3:
                    mainActivity.loadHelpList();
                    break;
                case 4:
                    // The policy, terms and location rows each open a web page through the
                    // activity, with the title and address read from string resources.
                    mainActivity.openWebPage(false,
                            getString(R.string.txt_policy),
                            getString(R.string.url_policy));
                    break;
                case 5:
                    mainActivity.openWebPage(false,
                            getString(R.string.txt_terms_of_use),
                            getString(R.string.url_terms_of_use));
                    break;
                case 6:
                    mainActivity.openWebPage(false,
                            getString(R.string.txt_location_policy),
                            getString(R.string.url_location_policy));
                    break;
                case 7:
                    mainActivity.openOssLicenses(getString(R.string.txt_oss_license));
                    break;
                case 8:
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // Nothing opens where no app handles market URIs.
                    i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                    try {
                        // context is the attaching activity, so startActivity needs no new-task
                        // flag.
                        context.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                    }
                    break;
                case 9:
                    mainActivity.showBeatlightMain();
                    break;
                default:
                    break;
            }


    }

    @Override
    public void handleBack() {
        LogHelper.log(false, "[MyFragment]", "onBackPressed", "");
        // Back presses go to the activity's handleNoDeviceState, and a press is dropped while the
        // fragment is detached.
        if(mainActivity != null){
            mainActivity.handleNoDeviceState();
        }
    }


    public void showLanguageDialog() {
        // A new dialog is built on every call, and the field keeps only the latest one.
        languageDialog = new LanguageDialog(context);
        // FLAG_DIM_BEHIND is passed as both value and mask, so only dimming behind the dialog is
        // turned on and the other window flags stay as they are.
        languageDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        languageDialog.setLanguageDialogListener(new LanguageDialog.LanguageDialogListener() {
            @Override
            public void onLanguageChanged(String language) {
                LogHelper.log(false, "[MyFragment]", "SignOutDialogListener", "CHANGE : " + language);
                // Picking a language stores it and restarts the app through changeLanguage, while
                // cancelling only logs.
                changeLanguage(language);
            }

            @Override
            public void onCancel() {
                LogHelper.log(false, "[MyFragment]", "LanguageDialogListener", "CANCEL");
            }
        });
        languageDialog.show();
    }

    public void showSignOutDialog(){
        // The dialog receives the current auth info, read from the DataManagement taken in
        // onStart.
        signOutDialog = new AuthSignOutDialog(context,dataManagement.getUserInfo().getAuthInfo());
        signOutDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        signOutDialog.setSignOutDialogListener(new AuthSignOutDialog.SignOutDialogListener() {
            @Override
            public void onSignOut() {
                LogHelper.log(false, "[MyFragment]", "SignOutDialogListener", "SIGN OUT");
                signOut();
            }

            @Override
            public void onCancel() {
                LogHelper.log(false, "[MyFragment]", "SignOutDialogListener", "CANCEL");
            }
        });
        signOutDialog.show();
    }

    private void signOut() {
        // Sign-out is handed to the activity, and nothing happens while the fragment is detached.
        if(mainActivity != null) mainActivity.authSignOut();
    }

    private void loadMenuItems() {
        menuItems = new ArrayList();
        String language = PreferenceManager.getString(context, "SHARED_LANGUAGE");

        LogHelper.log(false, "[MyFragment]", "MenuListLoad", "language : " + language);
        // The saved code is applied through LanguageUtil before any row label is read.
        languageUtil.setLanguage(language);

        String languageName;
        // Only "ko" and "ja" get their own names, and any other code shows the English name.
        if(language.equals("ko")) languageName = getString(R.string.txt_language_korean);
        else if(language.equals("ja")) languageName = getString(R.string.txt_language_japanese);
        else languageName = getString(R.string.txt_language_english);

        // The sign-out row shows the account id as its subtitle, and the version row shows the
        // installed version name; the other subtitles are the language name or empty.
        menuItems.add(new MenuContainerView(R.drawable.icon_sign_out, getString(R.string.txt_menu_sign_out),  dataManagement.getUserInfo().getAuthInfo().getAuthId(), R.drawable.icon_navigation_right));
        menuItems.add(new MenuContainerView(R.drawable.icon_language, getString(R.string.txt_menu_language),  languageName, R.drawable.icon_navigation_right));
        menuItems.add(new MenuContainerView(R.drawable.icon_notice, getString(R.string.txt_menu_notice), "", R.drawable.icon_navigation_right));
        menuItems.add(new MenuContainerView(R.drawable.icon_faq, getString(R.string.txt_faq),  "", R.drawable.icon_navigation_right));
        menuItems.add(new MenuContainerView(R.drawable.icon_policy, getString(R.string.txt_policy), "", R.drawable.icon_navigation_right));
        menuItems.add(new MenuContainerView(R.drawable.icon_terms_of_use, getString(R.string.txt_terms_of_use), "", R.drawable.icon_navigation_right));
        menuItems.add(new MenuContainerView(R.drawable.icon_location_policy, getString(R.string.txt_location_policy), "", R.drawable.icon_navigation_right));
        menuItems.add(new MenuContainerView(R.drawable.icon_oss_license, getString(R.string.txt_oss_license),  "", R.drawable.icon_navigation_right));
        menuItems.add(new MenuContainerView(R.drawable.icon_check_version, getString(R.string.txt_check_version),  AppInfoUtil.getVersionName(context), R.drawable.icon_navigation_right));
        menuItems.add(new MenuContainerView(R.drawable.icon_control, getString(R.string.txt_menu_control), "", R.drawable.icon_navigation_right));
    }

    private void changeLanguage(String language) {
        // The new code is written first, so it is in place before the activity's restartApp runs.
        languageUtil.setLanguage(language);
        mainActivity.restartApp();
    }
}
