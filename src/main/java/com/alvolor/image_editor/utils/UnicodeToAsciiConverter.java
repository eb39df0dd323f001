/*
 * Converts text by passing it to a JavaScript function on a bundled asset page loaded into an
 * off-screen WebView, and delivers the result through a DoConversionListener as an (original,
 * converted) pair. One lazily created instance owns the WebView, so the page is loaded once per
 * process. On API 25 and above the result comes back through evaluateJavascript's callback. On
 * older versions a javascript: URL starts the call, and the result arrives only when page script
 * calls onConversionComplete on the "Android" bridge object, which forwards it to the most
 * recently registered listener.
 */
package com.alvolor.image_editor.utils;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alvolor.boilerplate.utils.FbbUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UnicodeToAsciiConverter
{
    private static UnicodeToAsciiConverter sharedInstance = null;

    /**
     * The first call creates the instance with its context; later calls ignore their argument and
     * return that same instance.
     */
    public static UnicodeToAsciiConverter getSharedInstance(Context context)
    {
        if(sharedInstance == null)
        {
            sharedInstance = new UnicodeToAsciiConverter(context);
        }

        return sharedInstance;
    }

    WebView webView;
    Context context;
    String selectedFont;

    private UnicodeToAsciiConverter(Context context)
    {
        this.context = context;
        initialize();
    }

    private void initialize()
    {
        initializeVariables();
        initializeWebView();
    }

    private void initializeWebView()
    {
        webView = new WebView(context);

        webView.getSettings().setJavaScriptEnabled(true);

        // Exposes a ConverterInterface to page script as the global "Android", which is how the
        // pre-25 path receives results.
        webView.addJavascriptInterface(new ConverterInterface(), "Android");

        webView.loadUrl("file:///android_asset/unicodeToAsciiMaps/index.html");
    }

    private void initializeVariables()
    {

    }


    /**
     * Any exception thrown while starting the conversion is reported as an unchanged result, with
     * the input given as both the original and the converted text; failures inside the
     * asynchronous callback are handled there instead.
     */
    public void doConversion(String strText, DoConversionListener listener)
    {
        try
        {
            doConversionInJavaScript(strText, listener);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            listener.onConverted(strText, strText);
        }
    }


    public void doConversionInJavaScript(String strText, DoConversionListener listener)
    {
        if(Build.VERSION.SDK_INT >= 25)
        {
            String quotedStr = strText;
            try
            {
                // quote() wraps the text in double quotes and escapes quotes, backslashes and
                // control characters, so it can be spliced into script as a string literal; He
                // said "hi" becomes "He said \"hi\"". If quoting fails, the raw text is spliced in
                // as it stands.
                quotedStr = JSONObject.quote(strText);
            }
            catch (Exception e)
            {
                log("UnsupportedEncodingException convert " + e.toString());
                e.printStackTrace();
            }

            // The callback receives the script's return value encoded as JSON text, not the value
            // itself.
            webView.evaluateJavascript("window.convertUnicodeToHindiAscii(" + quotedStr + ");", new ValueCallback<String>()
            {
                @Override
                public void onReceiveValue(String asciiStr)
                {
                    log("onReceiveValue : " + asciiStr);

                    try
                    {
                        // The object form is expected to carry the converted text under "result",
                        // e.g. {"result":"abc"} yields abc.
                        JSONObject jsonObject = new JSONObject(asciiStr);
                        log("onReceiveValue as json : " + jsonObject.getString("result"));

                        listener.onConverted(strText, jsonObject.getString("result"));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        // Not a JSON object: a JSON string is decoded whole, escapes included;
                        // null (the page has not defined the function yet) or any other value
                        // gives the input back unchanged.
                        try
                        {
                            Object value = new JSONTokener(asciiStr).nextValue();
                            asciiStr = value instanceof String ? (String) value : strText;
                        }
                        catch (JSONException jsonException)
                        {
                            jsonException.printStackTrace();
                        }

                        log("onReceiveValue decoded : " + asciiStr);

                        listener.onConverted(strText, asciiStr);
                    }
                }
            });
        }
        else
        {
            // The result comes back through ConverterInterface.onConversionComplete
            currentDoConversionListener = listener;

            String quotedStr = strText;
            log("doing conv with call back " + quotedStr);
            try
            {
                quotedStr = JSONObject.quote(strText);
            }
            catch (Exception e)
            {
                log("UnsupportedEncodingException convert " + e.toString());
                e.printStackTrace();
            }

            // Escaping from quote() keeps the text intact inside the URL-borne script call.
            webView.loadUrl("javascript:convertUnicodeToHindiAsciiWithCallback(" + quotedStr + ")");
        }
    }


    /**
     * Shared by every pre-25 call and never cleared: each call overwrites it, so if conversions
     * overlap, every result goes to the latest listener.
     */
    private DoConversionListener currentDoConversionListener;

    private class ConverterInterface
    {
        ConverterInterface()
        {
        }

        /**
         * Bridge methods need this annotation to be callable from page script on modern API
         * levels, and they run on a WebView background thread, so listeners are invoked off the
         * main thread.
         */
        @JavascriptInterface
        public void onConversionComplete(String originalStr, String newStr)
        {
            log("onConversionComplete : " + originalStr + ",," + newStr);

            if(currentDoConversionListener != null)
            {
                currentDoConversionListener.onConverted(originalStr, newStr);
            }
        }
    }


    /**
     * Log helpers tag each message with this class's simple name.
     */
    public void log(String data)
    {
        FbbUtils.log(getClass().getSimpleName(), data);
    }

    public interface DoConversionListener
    {
        public void onConverted(String originalStr, String convertedStr);
    }

    public void logError(String data)
    {
        FbbUtils.logError(getClass().getSimpleName(), data);
    }

    public void logWarning(String data)
    {
        FbbUtils.logWarning(getClass().getSimpleName(), data);
    }
}
