/*
 * Runs every sign-in path of the app through one activity. Buttons and forms post LoginSwitchEvent
 * on the bus, and whenLoginSwitched routes each type id to a form, a social plugin or a profile
 * step. Social, ID and sign-up logins all end in signedIn, which stores the account, fetches its
 * profile id and only then runs the next step. That step is either goHome or createProfile.
 * createProfile keeps the names in profileNames for the later profile steps. When the fragment
 * state is already saved, it defers itself through pendingProfile until onResumeFragments.
 */
package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.fragments.CreateProfileFragment;
import com.garmeren.android.fragments.WelcomeFragment;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepOneFragment;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepThreeFragment;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepTwoFragment;
import com.garmeren.module.wepro.fragment.WeproBioStepFragment;
import com.garmeren.module.wepro.fragment.WeproStepFragment;
import com.squareup.otto.Subscribe;

/**
 * Sign-in and sign-up. Starts on the welcome screen, whose buttons post LoginSwitchEvent with the
 * login type ids of ResConstant.WELCOME_TEXTS: 0 sign-up, 1 ID (e-mail and password), 2 Facebook,
 * 3 Twitter, 4 Weibo, 5 WeChat, 6 phone, 7 e-mail, 8 Instagram, 9 Google+, 10 LinkedIn, and 20 the
 * anonymous sign-up. A signed-in account goes to the home screen; a new one first creates its
 * profile.
 */
public class LoginActivity extends DefaultActivity {

    /**
     * Login type id to the PluginManager login plugin, for the ids from 2 on.
     */
    private static final int[] LOGIN_PLUGINS = {-1, -1, PluginManager.PLUGIN_FACEBOOK, PluginManager.PLUGIN_TWITTER,
            PluginManager.PLUGIN_WEIBO, PluginManager.PLUGIN_WECHAT, PluginManager.PLUGIN_SMS, PluginManager.PLUGIN_EMAIL,
            PluginManager.PLUGIN_INSTAGRAM, PluginManager.PLUGIN_GOOGLEPLUS, PluginManager.PLUGIN_LINKEDIN};

    /**
     * Also receives onActivityResult, for plugins that sign in through another activity.
     */
    private LoginProxy loginProxy = new LoginProxy();

    /** The new account's first and last name and picture, for each step of its profile. */
    private String[] profileNames;

    /** Whether the fragment state is saved, so no transaction may run until the fragments resume. */
    private boolean stateSaved;

    /** The profile step that waits for the fragments to resume. */
    private Runnable pendingProfile;

    /**
     * The sign-in screen in place of every other one.
     */
    public static void goActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // Clearing the task leaves the sign-in screen as the only one, so back cannot return to
        // signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the activity's whole life and unregistered only in onDestroy.
        EventBus.getBus().register(this);
        // The welcome screen has no action bar; the forms above it show theirs.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A back stack entry means a form sits above the welcome screen.
                showActionBar(getSupportFragmentManager().getBackStackEntryCount() > 0);
            }
        });
        showActionBar(false);
        // After recreation the fragment manager restores the screens itself, so only the names
        // need reading back.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, WelcomeFragment.newInstance())
                    .commit();
        } else {
            profileNames = savedInstanceState.getStringArray("profileNames");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("profileNames", profileNames);
        stateSaved = true;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        stateSaved = false;
        if (pendingProfile != null) {
            // Cleared before running, because the step may defer itself again and set a new
            // pending step.
            Runnable step = pendingProfile;
            pendingProfile = null;
            step.run();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    private void showActionBar(boolean show) {
        // The action bar may be missing, depending on the theme.
        if (getSupportActionBar() != null) {
            if (show) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }
    }

    private void showStep(Fragment fragment, String title) {
        setActionBarTitle(title);
        // Forms go on the back stack, so back returns to the welcome screen and the listener hides
        // the action bar again.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Subscribe
    public void whenLoginSwitched(LoginSwitchEvent ev) {
        if (ev.type == 1) {
            showStep(new SignInFragment(), getString(R.string.signin));
        } else if (ev.type == 0 || ev.type == 20) {
            showStep(new SignUpFragment(), getString(R.string.signup));
        } else if (ev.type >= 2 && ev.type < LOGIN_PLUGINS.length) {
            socialLogin(LOGIN_PLUGINS[ev.type]);
        } else if (ev.type == -4) {
            // Types -4, -5 and -2 are posted by earlier profile steps and rebuild the next step
            // from the names kept in profileNames.
            showProfileStep(CreateCupidProfileStepTwoFragment.newInstance(profileNames[0], profileNames[1], profileNames[2], null));
        } else if (ev.type == -5) {
            showProfileStep(CreateCupidProfileStepThreeFragment.newInstance(profileNames[0], profileNames[1], profileNames[2], null));
        } else if (ev.type == -2) {
            showProfileStep(CreateProfileFragment.newInstance(profileNames[0], profileNames[1], profileNames[2], null));
        } else if (ev.type == 39) {
            // the WePro steps go on from their action bar's menu
            showActionBar(true);
            showProfileStep(WeproBioStepFragment.newInstance(null));
        } else if (ev.type == 48) {
            showProfileStep(WeproStepFragment.newInstance());
        }
    }

    /**
     * Signs in with the account the plugin vouches for; the server makes the account on its first
     * use, and such a new account creates its profile with the plugin's name and picture.
     */
    private void socialLogin(int plugin) {
        loginProxy.login(plugin, this, new LoginCallback() {
            @Override
            public void onSuccess(int type, String uid, String nick, String iconUrl, String extra) {
                // The plugin's uid, nick and icon URL go to the server login; the callback also
                // returns the name parts and picture for a new profile.
                UserProxy.getInstance().login(uid, null, nick, null, uid, iconUrl, null, new com.garmeren.android.httpproxy.callback.LoginCallback() {
                    @Override
                    public void callback(User user, final String firstname, final String lastname, final String hosturl) {
                        if (user == null) {
                            // error is the server login callback's own message; showError falls
                            // back to a generic tip when it is empty.
                            showError(error);
                            return;
                        }
                        // An account that was never updated since the server made it is new.
                        boolean isNew = user.CreateTime.longValue() == user.UpdateTime.longValue();
                        // For example, CreateTime 1000 and UpdateTime 1000 count as new, so the
                        // profile form follows; otherwise the home screen opens.
                        signedIn(user, isNew ? new Runnable() {
                            @Override
                            public void run() {
                                createProfile(firstname, lastname, hosturl);
                            }
                        } : new Runnable() {
                            @Override
                            public void run() {
                                goHome();
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(String error) {
                showError(error);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passed on so a plugin that opened its own screen can finish its sign-in.
        loginProxy.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps the account as this device's current one, learns its profile id and then runs next on
     * the UI thread.
     */
    void signedIn(User user, final Runnable next) {
        // The account id is stored before the profile is fetched, so it stays stored even when
        // that fetch fails and only the error is shown.
        user.save();
        AppConfiguration.get().ACCOUNT_ID = user.ID;
        AppConfiguration.save();
        UserProxy.getInstance().getProfile(user.ID, true, new EventCallback() {
            @Override
            public void callback(Event profile) {
                if (ret == 1 && profile != null) {
                    AppConfiguration.get().PROFILE_ID = profile.ID;
                    AppConfiguration.save();
                    // Hopped to the UI thread, since the steps commit fragments or start
                    // activities.
                    runOnUiThread(next);
                } else {
                    showError(error);
                }
            }
        });
    }

    /**
     * A new account's profile form; the cupid app asks its three questions first (steps posting
     * -4, -5 and -2), and WePro goes on from the form (39) to the bio (48) and the interests.
     */
    void createProfile(final String firstname, final String lastname, final String iconUrl) {
        // Set before the state check, so a deferred call still has its names saved in
        // onSaveInstanceState.
        profileNames = new String[]{firstname, lastname, iconUrl};
        // A commit after onSaveInstanceState would throw, so the call is repeated from
        // onResumeFragments instead.
        if (stateSaved) {
            pendingProfile = new Runnable() {
                @Override
                public void run() {
                    createProfile(firstname, lastname, iconUrl);
                }
            };
            return;
        }
        // Dropping every form empties the back stack, so the listener hides the action bar and
        // back cannot reach the sign-in forms from a profile step.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The app id picks the cupid steps or the plain profile form.
        showProfileStep("livecupid".equals(AppConfiguration.get().APP)
                ? CreateCupidProfileStepOneFragment.newInstance(firstname, lastname, iconUrl, null)
                : CreateProfileFragment.newInstance(firstname, lastname, iconUrl, null));
    }

    private void showProfileStep(Fragment fragment) {
        // Profile steps are not put on the back stack, so each one replaces the last for good.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    void goHome() {
        // Finishing here keeps the sign-in screen out of the back history.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    void showError(final String error) {
        // Callers may run on network threads, so the toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginActivity.this, TextUtils.isEmpty(error) ? getString(R.string.tip_operation_failed) : error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The ID login: e-mail (or phone number) and password, or on to a new account.
     */
    public static class SignInFragment extends Fragment {
        private EditText emailBox;
        private EditText passwordBox;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View contentView = inflater.inflate(R.layout.fragment_sign_in, container, false);
            emailBox = (EditText) contentView.findViewById(R.id.email_edit_box);
            passwordBox = (EditText) contentView.findViewById(R.id.password_edit_box);
            contentView.findViewById(R.id.sign_in_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signIn();
                }
            });
            contentView.findViewById(R.id.sign_up_link).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 0 puts the sign-up form on top of this one.
                    EventBus.getBus().post(new LoginSwitchEvent(0));
                }
            });
            return contentView;
        }

        private void signIn() {
            // The address is trimmed but the password is sent exactly as typed.
            String email = emailBox.getText().toString().trim();
            String password = passwordBox.getText().toString();
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                Toast.makeText(getContext(), R.string.tip_enter_email_password, Toast.LENGTH_SHORT).show();
                return;
            }
            // The host is captured before the request, so the callback does not need getActivity.
            final LoginActivity host = (LoginActivity) getActivity();
            UserProxy.getInstance().login(email, password, null, null, null, null, null, new com.garmeren.android.httpproxy.callback.LoginCallback() {
                @Override
                public void callback(User user, String firstname, String lastname, String hosturl) {
                    if (user == null) {
                        host.showError(error);
                        return;
                    }
                    // An existing account goes straight home once its profile id is known.
                    host.signedIn(user, new Runnable() {
                        @Override
                        public void run() {
                            host.goHome();
                        }
                    });
                }
            });
        }
    }

    /**
     * A new account: e-mail (or phone number), password and names, then the PIN the server sends
     * when it asks for one, then the profile.
     */
    public static class SignUpFragment extends Fragment {
        private EditText emailBox;
        private EditText passwordBox;
        private EditText firstnameBox;
        private EditText lastnameBox;
        private View pinLayout;
        private EditText pinBox;
        /**
         * The PIN the server sent, once it asked for one.
         */
        private String pin;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View contentView = inflater.inflate(R.layout.fragment_sign_up, container, false);
            emailBox = (EditText) contentView.findViewById(R.id.email_edit_box);
            passwordBox = (EditText) contentView.findViewById(R.id.password_edit_box);
            firstnameBox = (EditText) contentView.findViewById(R.id.firstname_edit_box);
            lastnameBox = (EditText) contentView.findViewById(R.id.lastname_edit_box);
            pinLayout = contentView.findViewById(R.id.pin_layout);
            pinBox = (EditText) contentView.findViewById(R.id.pin_edit_box);
            contentView.findViewById(R.id.sign_up_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signUp();
                }
            });
            return contentView;
        }

        private void signUp() {
            final String email = emailBox.getText().toString().trim();
            String password = passwordBox.getText().toString();
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                Toast.makeText(getContext(), R.string.tip_enter_email_password, Toast.LENGTH_SHORT).show();
                return;
            }
            // The typed PIN is compared on the device. For example, once the server sent a PIN, a
            // different entry is refused without a request.
            if (pin != null && !pin.equals(pinBox.getText().toString().trim())) {
                Toast.makeText(getContext(), R.string.tip_wrong_pin, Toast.LENGTH_SHORT).show();
                return;
            }
            final String firstname = firstnameBox.getText().toString().trim();
            final String lastname = lastnameBox.getText().toString().trim();
            final LoginActivity host = (LoginActivity) getActivity();
            // On the first try pin is null, so no PIN is sent.
            UserProxy.getInstance().regitster(email, password, firstname, lastname, null, null, pin, null, new com.garmeren.android.httpproxy.callback.LoginCallback() {
                @Override
                public void callback(User user, String f, String l, String h) {
                    if (user != null) {
                        host.signedIn(user, new Runnable() {
                            @Override
                            public void run() {
                                // A sign-up has no picture, so the profile form gets null for it.
                                host.createProfile(firstname, lastname, null);
                            }
                        });
                    } else if (ret == 10) {
                        // The server sent a PIN to the address and wants it back with the request.
                        final String sent = this.pin;
                        host.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SignUpFragment.this.pin = sent;
                                pinLayout.setVisibility(View.VISIBLE);
                            }
                        });
                        // The server's message is shown along with the PIN box.
                        host.showError(error);
                    } else {
                        host.showError(error);
                    }
                }
            });
        }
    }
}
