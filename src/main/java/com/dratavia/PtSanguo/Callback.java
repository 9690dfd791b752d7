/*
 * Events LoadingUtil reports while downloading and unzipping; it calls neither onCancel nor
 * onReTry itself.
 */
package com.dratavia.PtSanguo;

/**
 * 下载和解压的回调
 */
public interface Callback {

    void onDownloadFailed(int errorNo);

    void onDownloadFinished(String filePath);

    void onCancel();

    void onReTry();

    void onCompressFinished();

    void onDownloading(float startPos, float totalSize);
}
