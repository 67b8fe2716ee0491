/*
 * Callbacks through which the PC tab reports to its fragment: selection and total counts and
 * sizes, path changes, and the life cycle of a file request, from start through information,
 * progress and chunks of FileInfoItem_PC entries to finish, error or timeout. A separate callback
 * passes what an append-receive step uses.
 */
package velvato.jiran.com.flyingfile.callback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.util.List;

import velvato.jiran.com.flyingfile.model.FileInfoItem_PC;
import velvato.jiran.com.flyingfile.pctransfer.job.FileReceiveJobRequestMobile;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;

public interface WithAgentPCTabFragmentCallback {

    /**
     * Reports the selected item count together with their combined size.
     */
    public void onChangedFileListSelectedState(int count, long size);

    public void onChangedFileListTotalState();

    /**
     * Overload of the no-argument total-state callback that adds a tag type and a size.
     */
    public void onChangedFileListTotalState(int tagType, long size);

    // 받을 파일에 대한 이름을 넣어준다.
    public void onFileRequestInformation(String path);

    // 진행상태 보여주기
    public void onFileRequestProgress(int progress);

    /**
     * Receives one list of PC file entries per call.
     */
    public void onFileRequestChunk(List<FileInfoItem_PC> filelist);

    public void onFileRequestStart();

    public void onFileRequestFinish();

    // 현재 파일 / 폴더 복사 가능 / 불가능 체크
    public void onFilelistRequestAbleCancel(char key_cache);

    public void onChangedPath(String path);

    public void onFileRequestError();

    public void onFileRequestTimeout();

    /**
     * Passes the service, the receive request, an already open output stream, the target file and
     * the current PC item, plus an isFinish flag.
     */
    public void onFileAppendReceive(BackgroundService context,
                                    FileReceiveJobRequestMobile request, BufferedOutputStream bos,
                                    File targetFile, FileInfoItem_PC currentFileItem, boolean isFinish);
}
