/*
 * Callback that shows a toast for a message id, either short or long.
 */
package ru.dortatro.msposWebServer;

public interface IToast {
    void Toast(int messageId, boolean longToast);
}
