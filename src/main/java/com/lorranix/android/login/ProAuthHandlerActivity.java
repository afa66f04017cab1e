/*
 * Routes a login to the screen the server asked for, using the login response stored in
 * SearchProvider. The activity has no layout of its own. It walks the response's authentication
 * actions and, for each entry whose user type is "PRO" or "USER", reads that entry's first Action.
 * It then opens one of three targets: an in-app web view, the internal "Authenticate" screen, or
 * the external browser. After the loop it always finishes, except when isAppKilled returns early.
 */
package com.lorranix.android.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.lorranix.android.AppActivity;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Action;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.AuthenticationAction;
import com.lorranix.android.xml.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProAuthHandlerActivity extends AppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before finish() as well, so nothing is launched and this activity does not close
        // itself.
        if (ProjectUtil.isAppKilled(this)) {
            return;
        }

        // Drops the title bar, because this activity only forwards to another screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Response serverResponse = SearchProvider.getInstance().getLoginServerResp();

        if (serverResponse != null) {
            Authenticate authenticate = serverResponse.getAuthenticate();
            List<AuthenticationAction> authActionList = null;
            if (authenticate != null) {
                authActionList = authenticate.getAuthenticationActionList();
            }

            if (authActionList != null) {
                for (AuthenticationAction authAction : authActionList) {
                    // Entries with any other user type, or a null one, are skipped. Every matching
                    // entry launches its own screen, in list order.
                    if ("PRO".equals(authAction.getUserType())) {

                        String type = authAction.getType();
                        // Only the first action of the entry is read; any later actions in the
                        // list are ignored.
                        Action action = (Action) authAction.getActionList().get(0);

                        // Uses contains() rather than equals(), so both "WEB_VIEW" and
                        // "WEB_VIEW_NO_HEADER" take this branch. The header extra below tells them
                        // apart.
                        if (type != null && type.contains("WEB_VIEW")) {
                            // For example, url "x" and parameters "a=1" give "x?a=1". A null
                            // parameters part is left out.
                            String url = action.getUrl();
                            if (url != null && action.getParameters() != null) {
                                url = url + "?" + action.getParameters();
                            }

                            // A null, empty or whitespace-only URL starts nothing, but the
                            // activity still finishes at the end.
                            if (url != null && url.trim().length() > 0) {
                                Intent log = new Intent();
                                log.setClassName(this, ProjectUtil.getWebViewActivityClass());
                                log.putExtra("url", url);
                                log.putExtra("popup", "true");
                                log.putExtra("area", false);

                                log.putExtra("showAsDialog", false);

                                if ("WEB_VIEW_NO_HEADER".equals(type)) {
                                    log.putExtra("header", false);
                                } else {
                                    log.putExtra("header", true);
                                }

                                // If the web view activity is already in the task, the activities
                                // above it are cleared instead of stacking a second copy.
                                log.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(log);
                            }

                        } else if ("INTERNAL".equals(type)) {
                            Map<String, Object> filterStrings = new HashMap<String, Object>();

                            filterStrings.put("from",
                                    "Pro Login");
                            filterStrings
                                    .put("message",
                                            getString(R.string.app_login_header_txt));

                            // The "from" value "Pro Login" is the only thing that separates this
                            // from the USER branch's internal screen.
                            Intent intent = ProjectUtil.getIntentForFilterString(this, "Authenticate", filterStrings);
                            // The action's template becomes an intent category, which picks the
                            // matching Authenticate variant.
                            intent.addCategory(authAction.getTemplate());

                            // Copies this activity's extras onto the new intent, so the internal
                            // screen gets the same inputs the handler received.
                            intent.putExtras(getIntent());
                            // Because this activity finishes right after, forwarding the result
                            // sends the internal screen's result back to whoever started the
                            // handler.
                            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

                            startActivity(intent);

                        } else if ("BROWSER".equals(type)) {
                            // Unlike the web view branch, the URL is neither checked for null nor
                            // blank. The built string goes through replaceclientVaiables before
                            // the browser opens it.
                            String url = action.getUrl()
                                    + (action.getParameters() != null ? "?" + action.getParameters() : "");
                            ProjectUtil.openBrowser(this,
                                    ProjectUtil.replaceclientVaiables(url));
                        }

                    } else if ("USER".equals(authAction.getUserType())) {

                        String type = authAction.getType();
                        Action action = (Action) authAction.getActionList().get(0);

                        if (type != null && type.contains("WEB_VIEW")) {
                            String url = action.getUrl();
                            if (url != null && action.getParameters() != null) {
                                url = url + "?" + action.getParameters();
                            }

                            if (url != null && url.trim().length() > 0) {
                                Intent log = new Intent();
                                log.setClassName(this, ProjectUtil.getWebViewActivityClass());
                                log.putExtra("url", url);
                                log.putExtra("popup", "true");
                                log.putExtra("showAsDialog", false);

                                log.putExtra("area", false);

                                if ("WEB_VIEW_NO_HEADER".equals(type)) {
                                    log.putExtra("header", false);
                                } else {
                                    log.putExtra("header", true);
                                }

                                log.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(log);
                            }

                        } else if ("INTERNAL".equals(type)) {
                            Map<String, Object> filterStrings = new HashMap<String, Object>();

                            filterStrings.put("from", "Login");
                            filterStrings
                                    .put("message",
                                            getString(R.string.app_login_header_txt));

                            Intent intent = ProjectUtil.getIntentForFilterString(this, "Authenticate", filterStrings);
                            intent.addCategory(authAction.getTemplate());

                            intent.putExtras(getIntent());
                            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

                            startActivity(intent);

                        } else if ("BROWSER".equals(type)) {
                            String url = action.getUrl()
                                    + (action.getParameters() != null ? "?" + action.getParameters() : "");
                            ProjectUtil.openBrowser(this,
                                    ProjectUtil.replaceclientVaiables(url));
                        }

                    }
                }

            }

        }

        // Runs whether or not anything was launched, so an empty or null response just closes the
        // handler.
        finish();
    }
}
