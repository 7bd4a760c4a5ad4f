/*
 * Stand-in for the lib7z library's extraction callback (no registry serves lib7z): told of the
 * start, the number of entries, each entry as it is written, and the end.
 */
package com.hzy.lib7z;

public interface IExtractCallback {
    void onStart();

    void onGetFileNum(int fileNum);

    void onProgress(String name, long size);

    void onError(int errorCode, String message);

    void onSucceed();
}
