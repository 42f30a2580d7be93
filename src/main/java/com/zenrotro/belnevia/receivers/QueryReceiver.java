/*
 * Answers Locale/Tasker condition queries about messages and files this app has received. The
 * received event arrives as pass-through data inside the query intent, while the condition's
 * settings arrive in the plugin bundle. onReceive validates and scrubs both, checks the settings
 * with the inherited commandRegistry, then filters by recipient device name and sender.
 * handleReceivedMessage applies the optional text rule and, when the host asks for them, returns
 * the message, the sender and any captured matcher variables in the result extras.
 */
package com.zenrotro.belnevia.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import plugin.locale.api.bundle.BundleScrubber;
import belnevia.command.OperationType;
import app.matcher.MatcherFactory;
import app.matcher.StringMatcher;
import plugin.locale.api.tasker.ActivityResults;

import com.zenrotro.belnevia.R;

import java.util.Map;

// Result code 16 means the condition is satisfied, 17 that it is not.
public class QueryReceiver extends WakeLockReceiver
{
    public QueryReceiver()
    {
        // Passes false as isSender, so the base class builds its CommandRegistry in receiving
        // mode.
        super(false);
    }

    /**
     * A text rule applies only when the RULE index is at least 0 and the match template is
     * non-empty; otherwise any message satisfies the condition. If the factory yields no matcher,
     * the result is "not satisfied".
     */
    private void handleReceivedMessage(Bundle params, Intent intent, String message, String fromWhom)
    {
        int ruleId = params.getInt("com.zenrotro.belnevia.extra.RULE", -1);
        String matchString = params.getString("com.zenrotro.belnevia.extra.MESSAGE_TEMP", "");
        if ((ruleId >= 0) && (!matchString.isEmpty()))
        {
            // The rule is stored as a MatchType ordinal, so that enum's constant order must stay
            // stable for saved settings.
            StringMatcher matcher = MatcherFactory.create(matchString, MatcherFactory.MatchType.values()[ruleId]);
            if (matcher != null)
            {
                if (!matcher.matches(message))
                    setResultCode(17);
                else
                {
                    // Result variables are built only when the host requested them; the code is
                    // set to 16 either way.
                    if (ActivityResults.RequestCheck.isRequested(intent.getExtras()))
                    {
                        Bundle resultExtra = new Bundle();
                        resultExtra.putString("%atmsg", message);
                        if (fromWhom != null)
                            resultExtra.putString("%atfrom", fromWhom);

                        // Matcher variables are added after %atmsg and %atfrom, so a variable with
                        // either key replaces that value. Null or empty values are skipped.
                        Map<String, String> variables = matcher.getVariables();
                        if (variables != null)
                        {
                            for (Map.Entry<String, String> var : variables.entrySet())
                            {
                                if (!TextUtils.isEmpty(var.getValue()))
                                    resultExtra.putString(var.getKey(), var.getValue());
                            }
                        }

                        // getResultExtras(true) creates the result bundle if the broadcast has
                        // none yet.
                        ActivityResults.putResult(getResultExtras(true), resultExtra);
                    }

                    setResultCode(16);
                }
            }
            else
                setResultCode(17);
        }
        else
        {
            // With no rule configured, the message is reported and the condition is satisfied.
            if (ActivityResults.RequestCheck.isRequested(intent.getExtras()))
            {
                Bundle resultExtra = new Bundle();
                resultExtra.putString("%atmsg", message);
                if (fromWhom != null)
                    resultExtra.putString("%atfrom", fromWhom);
                ActivityResults.putResult(getResultExtras(true), resultExtra);
            }

            setResultCode(16);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A foreign action is answered as "not satisfied" rather than ignored.
        if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction()))
        {
            setResultCode(17);
            return;
        }

        BundleScrubber.scrubIntent(intent);

        Bundle params = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrubBundle(params);

        // The pass-through data carries the event details (message, sender, recipient, file name);
        // if it is invalid or missing, the condition fails.
        if (!ActivityResults.PassThroughData.isValid(intent.getExtras()))
        {
            setResultCode(17);
            return;
        }

        Bundle payload = ActivityResults.PassThroughData.extractBundle(intent);
        if (payload == null)
        {
            setResultCode(17);
            return;
        }

        BundleScrubber.scrubBundle(payload);

        String message = payload.getString("com.zenrotro.belnevia.extra.MESSAGE");
        String from = payload.getString("com.zenrotro.belnevia.extra.FROM");
        String to = payload.getString("com.zenrotro.belnevia.extra.TO");
        String fileName = payload.getString("com.zenrotro.belnevia.extra.FILE");

        String name;

        // The settings are checked only after the payload has been read, and they must be accepted
        // before their operation ordinal is used.
        if (!commandRegistry.accepts(params))
        {
            setResultCode(17);
            return;
        }

        OperationType operation = OperationType.values()[params.getInt("com.zenrotro.belnevia.extra.OPERATION")];
        switch (operation)
        {
            case RECEIVED_MSG:
                String senderFilter = params.getString("com.zenrotro.belnevia.extra.SENDER", null);
                // The local device name comes from the "device_name" preference, falling back to
                // the default_name string resource.
                name = PreferenceManager.getDefaultSharedPreferences(context).getString("device_name", context.getString(R.string.default_name));
                // A message addressed to a recipient counts only if that recipient equals the
                // device name, ignoring case; for example, to "Kitchen" with name "kitchen" passes
                // on to the sender check, while any other name fails at once. A missing or empty
                // recipient skips this check.
                if ((to != null) && (!to.isEmpty()))
                {
                    if (to.equalsIgnoreCase(name))
                    {
                        // A null filter accepts any sender. Otherwise the sender must equal the
                        // filter ignoring case, so a null sender fails. An empty filter string is
                        // still compared here.
                        if ((senderFilter != null) && (!senderFilter.equalsIgnoreCase(from)))
                            setResultCode(17);
                        else
                            handleReceivedMessage(params, intent, message, from);

                        return;
                    }
                    else
                    {
                        setResultCode(17);
                        return;
                    }
                }

                if ((senderFilter != null) && (!senderFilter.equalsIgnoreCase(from)))
                {
                    setResultCode(17);
                    return;
                }

                handleReceivedMessage(params, intent, message, from);
                return;
            case RECEIVED_FILE:
                // Reuses the senderFilter variable declared in the message case, since both cases
                // share the switch scope. Here a null or empty filter means any sender.
                senderFilter = params.getString("com.zenrotro.belnevia.extra.SENDER", null);
                if ((senderFilter != null) && (!senderFilter.isEmpty()))
                {
                    if (senderFilter.equalsIgnoreCase(from))
                    {
                        if (ActivityResults.RequestCheck.isRequested(intent.getExtras()))
                        {
                            Bundle resultExtra = new Bundle();
                            resultExtra.putString("%atfilename", fileName);
                            resultExtra.putString("%atfrom", from);
                            ActivityResults.putResult(getResultExtras(true), resultExtra);
                        }

                        setResultCode(16);
                        return;
                    }
                    else
                    {
                        setResultCode(17);
                        return;
                    }
                }

                // With no sender filter, every received file satisfies the condition; the file
                // name and sender are returned when requested.
                if (ActivityResults.RequestCheck.isRequested(intent.getExtras()))
                {
                    Bundle resultExtra = new Bundle();
                    resultExtra.putString("%atfilename", fileName);
                    resultExtra.putString("%atfrom", from);
                    ActivityResults.putResult(getResultExtras(true), resultExtra);
                }

                setResultCode(16);
                break;
        }
    }
}
