package com.welbelio.app.appstorymall.bridge;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.welbelio.app.appstorymall.R;
import com.welbelio.app.appstorymall.main.AppstorymallMainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

/**
 * One instance for the screen that last called getInstance. pendingKey ties a chooser request to
 * the file later stored in fileMap.
 */
public class ImageUploader {

    private Context context;
    private static ImageUploader instance;
    private ListDialog dialog;

    private WebView webView;
    private String pendingKey;
    private File photoFile;
    private static HashMap<String, File> fileMap;


    //사진 선택 다이얼로그의 항목 클릭 리스너
    private DialogInterface.OnClickListener dialogClickListener;

    private ImageUploader(Context context)    {

        this.context = context;
        this.dialog = new ListDialog(context);

        //0번 항목은 카메라, 1번 항목은 갤러리를 연다.
        this.dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Indexes match the two entries taken from select_picture in showPictureChooser;
                // any other index does nothing.
                if(which == 0)
                {
                    startCamera(4001);
                }
                else if(which == 1)
                {
                    startGallery(3001);
                }
            }
        };
    }

    /**
     * A call from another screen than the last one makes a new instance for that screen's context
     * and WebView. The context must be an AppstorymallMainActivity, since it is cast to one. fileMap
     * is created only here.
     */
    public static final ImageUploader getInstance(Context context, WebView webView) {

        if (instance == null || instance.context != context) {

            instance = new ImageUploader(context);
            instance.webView = webView;
            fileMap = new HashMap<>();
        }
        return instance;
    }

    //이미지를 Base64 문자열로 변환한 뒤 웹뷰 설정을 갱신하고 키 값을 초기화한다.
    private void loadEncodedImage(File imageFile, String mimeType) {

        // onPostExecute runs on the main thread, where the WebView calls must happen. pendingKey
        // stays set until it finishes.

        //이미지 로딩 작업은 AsyncTask 로 시작한다.
        new AsyncTask<Void, Void, String>() {


            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            // The file is read here, off the main thread.
            @Override
            protected String doInBackground(Void... params) {

                //캡쳐된 이미지 파일에서 BASE64 문자열을 추출하는 단계
                String encodedData = encodeToBase64(imageFile);

                return "javascript:receiveImage('" + pendingKey + "','" + mimeType + "','" + encodedData + "')";
            }

            @Override
            protected void onPostExecute(String s) {

                super.onPostExecute(s);

                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setTextZoom(100);
                webView.loadUrl(s);

                resetKey();

            }
        }.execute();
    }


    /**
     * A path containing ":" is treated as a document id, and the part after the first colon is
     * looked up as an image _ID; "image:42" looks up _ID 42. Other content URIs are queried for
     * DATA directly, and other schemes use the URI path. When no row matches, the result is
     * File("").
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private File resolveFilePath(Uri uri) {
        String filePath = "";
        if (uri.getPath().contains(":")) {
            String wholeID = DocumentsContract.getDocumentId(uri);

            // Split at colon, use second item in the array
            String id = wholeID.split(":")[1];

            String[] column = { MediaStore.Images.Media.DATA };

            // where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";

            Cursor cursor = context.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{ id }, null);

            int cIx = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                filePath = cursor.getString(cIx);
            }

            cursor.close();
        }
        else
        {
            String[] column = { MediaStore.Images.Media.DATA };
            Cursor cursor = null;


            if (uri.getScheme().equalsIgnoreCase("content"))
            {
                cursor = context.getContentResolver().query(uri, column, null, null, null);
                if (cursor.moveToFirst())
                {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    filePath = cursor.getString(columnIndex);
                }
                cursor.close();
            } else {
                filePath = uri.getPath();
            }
        }

        return new File(filePath);
    }

    //요청 코드는 인자와 관계없이 10003 으로 고정된다.
    public void startCamera(int requestCode) {

        // mkdirs() creates upload and upload/photo as needed. photoFile is
        // kept so onPhotoCaptured can find the capture; the millisecond timestamp separates names.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File dir = new File(StoragePaths.photoDir);
        if(!dir.exists())//디렉토리가 없으면
        {
            dir.mkdirs();//만들어줍니다.
        }

        photoFile = new File(dir, "photo_" + new Date().getTime() + ".jpg");
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

        ((AppstorymallMainActivity)context).startActivityForResult(cameraIntent, 10003);
    }

    //요청 코드는 인자와 관계없이 10002 로 고정된다.
    public void startGallery(int requestCode) {

        Intent i = new Intent();
        i.setAction(Intent.ACTION_PICK);
        i.setType("image/*");
        ((AppstorymallMainActivity)context).startActivityForResult(Intent.createChooser(i, "File Chooser"), 10002);
    }

    public final void resetKey()    {
        this.pendingKey = null;
    }

    //이미지를 Base64로 변환하는 작업을 처리한다.
    public String encodeToBase64(File file) {
        // The whole file and its Base64 text are held in memory; 3000 bytes become 4000
        // characters. NO_WRAP keeps the text on one line. A read failure leaves the empty string.
        // A failure while closing, including a stream that was never opened, returns null.
        String encodedImg = "";

        FileInputStream inputStream = null;
        ByteArrayOutputStream byteOutputStream = null;

        try {

            inputStream = new FileInputStream(file);
            byteOutputStream = new ByteArrayOutputStream();

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteOutputStream.write(buffer, 0, len);
            }
            byte[] byteData = byteOutputStream.toByteArray();
            encodedImg = Base64.encodeToString(byteData, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
                byteOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return encodedImg;
    }

    public String getMimeType(Uri uri) {

        ContentResolver contentResolver = context.getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = contentResolver.getType(uri);
        return type != null ? type : mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    //키 값을 설정하고, 카메라와 갤러리 중 하나를 선택하는 다이얼로그를 표시한다.
    //targetKey 는 선택된 파일을 맵에 저장할 때 키로 사용된다.
    public final void showPictureChooser(String targetKey, String label) {

        // pendingKey must be set before the dialog, so the later result is stored under it.
        // select_picture needs at least two entries.
        this.pendingKey = targetKey;
        String[] str = context.getResources().getStringArray(R.array.select_picture);
        String[] mStr = { str[0], str[1] };

        dialog.showListDialog(null, mStr, dialogClickListener);
    }

    //이미지 등록 결과를 웹뷰에 alert 로 알린다.
    public final boolean showUploadResult(String resultMsg) {

        // The return value only means the task was started; the alert follows later on the main
        // thread.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            //페이지가 넘긴 결과가 "true" 이면(대소문자 무관) 등록 성공이다.
            @Override
            protected Boolean doInBackground(Void... params) {
                return Boolean.parseBoolean(resultMsg);
            }

            @Override
            protected void onPostExecute(Boolean b) {
                super.onPostExecute(b);
                if (b) {

                    webView.evaluateJavascript("alert(\"" + "정상적으로 이미지가 등록되었습니다.." + "\");", value -> {
                    });
                } else {

                    webView.evaluateJavascript("alert(\""
                                    + "정상적으로 이미지가 등록되지 않았습니다.<br> 다시 시도해 주시기 바랍니다." + "\");",
                            new ValueCallback<String>() {

                                @Override
                                public void onReceiveValue(String value) {

                                }
                            });
                }
            }
        }.execute();
        return true;
    }

    //카메라에서 파일이 추출되고 호출된다.
    //이 때 파일 정보를 MAP 에 넣고 base64 로딩 작업을 수행한다.
    public final void onPhotoCaptured() {

        // The scan broadcast lets the media store index the new photo. photoFile must come from
        // startCamera and is cleared afterwards.
        File file = photoFile;
        Uri uri = Uri.fromFile(photoFile);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        String mimeType = getMimeType(uri);

        fileMap.put(pendingKey, file);

        loadEncodedImage(file, mimeType);

        photoFile = null;

    }

    /**
     * A null uri returns without touching fileMap or pendingKey. fileMap keeps one file per key,
     * so a repeated key replaces the earlier file.
     */
    public final void onFileSelected(Uri uri) {

        if (uri == null) return;
        File file = resolveFilePath(uri);
        String mimeType = getMimeType(uri);

        fileMap.put(pendingKey, file);

        loadEncodedImage(file, mimeType);
    }
}
