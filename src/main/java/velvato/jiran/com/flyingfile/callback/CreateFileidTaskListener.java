/*
 * Receives the CreateFileidTaskResult when a File ID creation request answers.
 */
package velvato.jiran.com.flyingfile.callback;

import velvato.jiran.com.flyingfile.model.CreateFileidTaskResult;

public interface CreateFileidTaskListener {
    public void onResponse(CreateFileidTaskResult result);
}
