/*
 * Uploads a file picked for a web page and returns the server's reply to that page. One shared
 * instance keeps the latest activity and web view passed to getInstance. The caller sets url, then
 * calls showFileChooser with the picked URI, which resolves a file path and extension, shows a
 * loading dialog and posts the file as Base64 through a Volley request queue. On success the
 * dialog closes, the response goes to a JavaScript callback in the web view and url is cleared; on
 * failure the dialog closes and a toast reports it.
 */
package app.landing;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class WebFileChooser {
    private Dialog dialog;
    private WebView webView;
    /**
     * activity is static, so each getInstance or constructor call replaces it for all later
     * uploads.
     */
    private static Activity activity;
    private static WebFileChooser instance;

    // 파일 업로드 요청을 보낼 URL (ByappsWebView sets it for byapps://fileChooser)
    public String url;

    private WebFileChooser(Activity activity) {
        this.activity = activity;
    }

    /**
     * These static accessors let the anonymous Volley listeners in uploadFile read the current
     * dialog, web view and activity.
     */
    static Dialog getDialog(WebFileChooser chooser) {
        return chooser.dialog;
    }

    static WebView getWebView(WebFileChooser chooser) {
        return chooser.webView;
    }

    static Activity getActivity() {
        return activity;
    }

    /**
     * The instance is created once. Later calls only replace activity and webView, so a pending
     * upload reports to whichever web view was set last.
     */
    public static final WebFileChooser getInstance(Activity activity, WebView webView) {
        WebFileChooser.activity = activity;
        if (instance == null) {
            instance = new WebFileChooser(activity);
        }
        // the callback goes to the web view that asked, like the activity above
        instance.webView = webView;
        return instance;
    }

    private void uploadFile(File file, String extension) {
        // A path starting with http: or https: is sent as that text; any other file is read and
        // Base64-encoded, so /sdcard/a.png is sent as its bytes in Base64.
        String encoded = !file.toString().startsWith("https:") && !file.toString().startsWith("http:")
                ? encodeToBase64(file) : file.toString();
        // url must be set before this runs, because it is the POST target.
        StringRequest request = new StringRequest(Request.Method.POST, this.url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getDialog(WebFileChooser.this).isShowing()) getDialog(WebFileChooser.this).dismiss();
                // evaluateJavascript is run through runOnUiThread. The response text is placed
                // as-is inside double quotes in the script.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWebView(WebFileChooser.this).evaluateJavascript("byapps_fileChooser_callback(\"" + response + "\")", null);
                    }
                });
                // url is cleared only here on success; after an error it stays set.
                clearUrl();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getDialog(WebFileChooser.this).isShowing()) {
                    getDialog(WebFileChooser.this).dismiss();
                }
                Toast.makeText(
                    WebFileChooser.getActivity(),
                    WebFileChooser.getActivity().getString(StringIds.uploadFailed),
                    Toast.LENGTH_LONG
                ).show();
            }
        }) {
            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();
                // type carries the extension from getExtension, data carries the Base64 text or
                // the URL, and a third field carries a fixed core version.
                params.put("type", extension);
                params.put("data", encoded);
                params.put("byapps_core_ver", "6.0.22");
                return params;
            }
        };
        RequestQueueHolder.getInstance(activity).getRequestQueue().add(request);
    }

    private File getFileFromUri(Uri uri) {
        String id = "";
        // A colon in the path marks a document URI whose document id has the form type:number. The
        // part after the colon (42 from image:42) is looked up as an _ID in the external files
        // table to get its DATA path.
        if(uri.getPath().contains(":")) {
            id = DocumentsContract.getDocumentId(uri).split(":")[1];
            final String[] imageColumns = {MediaStore.Images.Media.DATA };
            final String imageOrderBy = null;
            // the id of an image, video, audio or other document is a row of the files table
            Uri filesUri = MediaStore.Files.getContentUri("external");
            String selection = MediaStore.Images.Media._ID+"=?";
            Cursor imageCursor = activity.getContentResolver().query(filesUri, imageColumns, selection, new String[]{id}, imageOrderBy);
            int columnIndex = imageCursor.getColumnIndex(imageColumns[0]);
            // If no row matches, id keeps the bare number and the returned File uses it as a
            // relative name.
            if(imageCursor.moveToFirst()){
                id = imageCursor.getString(columnIndex);
            }
            imageCursor.close();
        } else {
            String[] proj = { MediaStore.Files.FileColumns.DATA };
            // Other content URIs are queried directly for the DATA column; any other scheme uses
            // the URI path as the file path.
            if (uri.getScheme().equalsIgnoreCase("content")) {
                Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);
                if (cursor.moveToFirst()) {
                    id = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                }
                cursor.close();
            } else {
                id = uri.getPath();
            }
        }
        return new File(id);
    }

    public final void clearUrl() {
        url = null;
    }

    public String encodeToBase64(File file) {
        String encodedString = new String();
        FileInputStream inputStream = null;
        ByteArrayOutputStream bos = null;
        try {
            inputStream = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            // The file is copied in 1024-byte chunks until read returns -1, so the whole file sits
            // in memory before encoding.
            byte[] buffer = new byte[1024]; // or other buffer size
            int read = -1;

            while ((read = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }

            byte[] result = bos.toByteArray();

            // NO_WRAP leaves out line breaks, so the value stays on one line for the form field.
            encodedString = new String(Base64.encodeToString(result, Base64.NO_WRAP));
        } catch (IOException e) {
            e.printStackTrace();
            // a read error fails the upload like a file that cannot be opened: Volley refuses the
            // null value and the error listener reports it
            encodedString = null;
        }
        finally { // close stream
            // If the file could not be opened, inputStream is still null, close throws, and this
            // catch returns null. The same happens when closing fails.
            try {
                inputStream.close();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return encodedString;
    }

    public String getExtension(Uri uri) {
        ContentResolver cr = activity.getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // For a content URI, cr.getType gives the mime type, and image/png maps to png.
        String ext = mime.getExtensionFromMimeType(cr.getType(uri));
        // a file:// URI or an unknown type has no mime type: the name's extension is used
        if( ext == null ) ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        // Changes jpeg to jpg, so an image/jpeg pick uploads with type jpg.
        if( ext.equals("jpeg") ) ext = "jpg";
        return ext;
    }

    public final void showFileChooser(Uri uri) {
        // A null URI ends here, with no dialog and no request.
        if(uri == null) {
            return;
        }
        File file = getFileFromUri(uri);
        String extension = getExtension(uri);
        // The dialog is stored in the field before uploadFile runs, because both listeners dismiss
        // it through getDialog.
        this.dialog = new Dialog(this.activity, ResIdsExtra.loadingDialogStyle);
        View layout = LayoutInflater.from(activity).inflate(LayoutIds.uploadDialog, null);
        dialog.setContentView(layout);
        dialog.show();
        uploadFile(file, extension);
    }
}
