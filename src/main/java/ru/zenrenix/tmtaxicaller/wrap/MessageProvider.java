/*
 * Turns API error codes into user-facing text and shows that text, or other messages, on the UI
 * thread of an Activity. getErrorText looks up a string resource named from the error code, fills
 * in the invalid parameter for two parameterised errors, and falls back to a generic format that
 * includes the code. showError shows codes from the important set as a WarningDialog when the
 * context is a TaxiCallerActivity, and shows all other errors as a long Toast. With a context that
 * is not an Activity, nothing is shown.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WarningDialog;

public class MessageProvider 
{
	/**
	 * Joined with the code to form a resource name, e.g. code 109 gives "error109", which is
	 * resolved at runtime.
	 */
	private static final String ERROR_STRING_PREFFIX = "error";
	private static final String STRING_RESOURCE_TYPE = "string";
	/**
	 * Holds raw error codes rather than resource ids; these codes are shown as a dialog instead of
	 * a Toast.
	 */
	private static final HashSet<Integer> mImportantErrors = new HashSet<Integer>( Arrays.asList( 109 ) );
	/**
	 * Holds resource ids rather than codes; their text takes the invalid parameter's name or title
	 * as a format argument.
	 */
	private static final HashSet<Integer> mParamErrors = new HashSet<Integer>( Arrays.asList( R.string.error8, R.string.error9 ) );
	
	/**
	 * Maps a parameter name from the error data to a localized title; names not listed here are
	 * inserted into the text as they are.
	 */
	private static final Map<String, Integer> paramTitles = new HashMap<String, Integer>();
	static
	{
		paramTitles.put("phone", R.string.phoneNumberParam);
		paramTitles.put("addresses", R.string.addressesParam);
	}
	
	public static String getErrorText(final Context context, final int errorCode, final JSONObject fullInfo)
	{
		String errorMessageCode = ERROR_STRING_PREFFIX + Integer.valueOf(errorCode).toString();
		// getIdentifier returns 0 when no such resource exists, which leaves the text null and
		// leads to the generic errorFormat.
		int errorMessageId = context.getResources().getIdentifier(errorMessageCode, STRING_RESOURCE_TYPE, context.getPackageName() );
		String errorMessageText = null;			
		
		//-1 - ошибка сети
		if (errorCode == ApiConst.NETWORK_ERROR)
		{
			errorMessageText = context.getString(R.string.errorNetwork);			
		}
		else
		{						
			if (errorMessageId != 0)
			{
				// No details (null), or missing "data" or "name" in them, leave the text null, so
				// the generic errorFormat is used below.
				if (mParamErrors.contains(errorMessageId))
				{
					if (fullInfo != null) try
					{
						String invalidParamName = fullInfo.getJSONObject("data").getString("name");
						Integer invalidParamTitle = paramTitles.get( invalidParamName );
						if (invalidParamTitle == null)
						{
							errorMessageText = context.getString(errorMessageId, invalidParamName);
						} else	{
							// A known parameter's own title goes into the error text in place
							// of its name.
							errorMessageText = context.getString(errorMessageId, context.getString(invalidParamTitle.intValue()));
						}	
					}
					catch(JSONException e)
					{						
					}
				} 
				else {
					errorMessageText = context.getString(errorMessageId);
				}
			}	 
		}
		
		if (errorMessageText == null)
		{
			// The generic message carries the numeric code, so unknown errors still show their
			// code.
			errorMessageText = context.getString(R.string.errorFormat, errorCode);
		}
		return errorMessageText;
	}
	
	/**
	 * The message is shown only through an Activity, and both the choice and the text lookup run
	 * on the UI thread.
	 */
	public static void showError(final Context context, final int errorCode, final JSONObject fullInfo)
	{
		if (context instanceof Activity)
		{
			((Activity)context).runOnUiThread(new Runnable()
			{
				public void run()
				{
					if ( isImportantError( context, errorCode ) ) {
						showImportantError(context, getErrorText(context, errorCode, fullInfo ));
					} else
					{
						Toast.makeText(context, getErrorText(context, errorCode, fullInfo), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}
	
	public static void showMessage(final Context context, final int messageId)
	{
		if (context instanceof Activity)
		{
			((Activity)context).runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
// Разные арсгументы форматирования для % в одной строке!!!
	public static void showMessage(final Context context, final int messageId,final Object... args)
	{
		if (context instanceof Activity)
		{
			((Activity)context).runOnUiThread(new Runnable()
			{
				public void run()
				{
					// The args fill the format placeholders of messageId; this overload shows a
					// short Toast, while the single-id overload shows a long one.
					Toast.makeText(context, context.getString(messageId,args), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	private static boolean isImportantError(final Context context, final int errorCode )
	{
		// A code in the important set still becomes a Toast unless the context is a
		// TaxiCallerActivity, which showImportantError needs for its cast.
		return mImportantErrors.contains( errorCode ) && (context instanceof TaxiCallerActivity);
	}
	
	private static void showImportantError( final Context context, final String errorText )
	{
		((TaxiCallerActivity)context).showDialog( new WarningDialog(  (TaxiCallerActivity) context, errorText ) );
	}
	
	public static void showMessage(final Context context, final String string)
	{
		if (context instanceof Activity)
		{
			((Activity)context).runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Shows ready-made text as a short Toast without any resource lookup.
					Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
