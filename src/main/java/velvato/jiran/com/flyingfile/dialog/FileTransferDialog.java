/*
 * Shows the progress and the outcome of a multi-file send or receive in a dialog that cannot be
 * cancelled. While the transfer runs, callers push state in through setProgress. When it ends,
 * they call one of the setFinish overloads, which sets isFinish so later setProgress calls are
 * ignored. setFinish then swaps the cancel button for close, and adds a continue button only for a
 * receive that failed without a cancel and is not real-time. Button captions and click handlers
 * come from outside through the setOn...Listener methods. The auto-close checkbox is read from and
 * written back to shared preferences.
 */
package velvato.jiran.com.flyingfile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.flyingfile.util.UnitTransfer;
import velvato.jiran.com.velvato.R;

/**
 * File ID 보내기/받기의 진행 다이얼로그.
 * 보낼 때는 File ID 와 복사 버튼을, 진행 중에는 취소 버튼을, 끝나면 결과와 닫기(받기 실패 시 이어받기) 버튼을 보여준다.
 */
public class FileTransferDialog extends Dialog {

    private Activity mActivity;
    private int nTotalCount;
    private boolean isReceive;
    private boolean isRealTime;

    /**
     * Last idx passed to setProgress. The two-argument setFinish uses it as the count of finished
     * files on error or cancel.
     */
    private int nCurrentIdx = 0;
    /**
     * Number of skipped files. It must be set before setFinish, which appends a line only when
     * this is positive.
     */
    private int nJumpCnt = 0;
    /**
     * Once true, setProgress returns immediately, so the final bar and result text stay as
     * setFinish left them.
     */
    private boolean isFinish = false;
    private boolean isSuccess = false;

    private TextView tv_Title;
    private LinearLayout ll_FileID;
    private TextView tv_FileID;
    private Button btn_Copy;
    private TextView tv_FileCount;
    private TextView tv_Target;
    private ProgressBar pBar_Progress;
    private TextView tv_Size;
    private TextView tv_Result;
    private CheckBox cb_AutoClose;
    private Button btn_Cancel;
    private Button btn_Continue;
    private Button btn_Close;

    /**
     * @param activity    화면
     * @param nTotalCount 파일 개수
     * @param isReceive   받기(true) / 보내기(false)
     * @param isRealTime  실시간 전송 (이어받기 버튼이 없다)
     */
    public FileTransferDialog(Activity activity, int nTotalCount, boolean isReceive, boolean isRealTime) {
        super(activity);
        this.mActivity = activity;
        this.nTotalCount = nTotalCount;
        this.isReceive = isReceive;
        this.isRealTime = isRealTime;

        // Must run before setContentView, because Android only accepts window feature requests
        // before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.flyingfile_dialog_file_transfer);
        // Back key and outside touches don't dismiss the dialog, so closing depends on the button
        // listeners the caller sets.
        setCancelable(false);

        tv_Title = (TextView) findViewById(R.id.TextView_Title);
        ll_FileID = (LinearLayout) findViewById(R.id.LinearLayout_FileID);
        tv_FileID = (TextView) findViewById(R.id.TextView_FileID);
        btn_Copy = (Button) findViewById(R.id.Button_Copy);
        tv_FileCount = (TextView) findViewById(R.id.TextView_FileCount);
        tv_Target = (TextView) findViewById(R.id.TextView_Target);
        pBar_Progress = (ProgressBar) findViewById(R.id.ProgressBar_Progress);
        tv_Size = (TextView) findViewById(R.id.TextView_Size);
        tv_Result = (TextView) findViewById(R.id.TextView_Result);
        cb_AutoClose = (CheckBox) findViewById(R.id.CheckBox_AutoClose);
        btn_Cancel = (Button) findViewById(R.id.Button_Cancel);
        btn_Continue = (Button) findViewById(R.id.Button_Continue);
        btn_Close = (Button) findViewById(R.id.Button_Close);

        // Starts from the saved preference, so the user's last choice carries over to each new
        // dialog.
        cb_AutoClose.setChecked(SharedPreferenceUtil.getInstance().getFileTransferDialogAutoClose(activity));
        cb_AutoClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is written at once; isCheck later reads the checkbox itself, not
                // the preference.
                SharedPreferenceUtil.getInstance().setFileTransferDialogAutoClose(mActivity, isChecked);
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes into the layout's own title view, since the window title bar was removed in the
        // constructor.
        tv_Title.setText(title);
    }

    // 보낸 File ID 와 복사 버튼
    public void setFileID(String strFileid, View.OnClickListener copyListener) {
        ll_FileID.setVisibility(View.VISIBLE);
        tv_FileID.setText(strFileid);
        // Each call replaces the copy button's previous listener.
        btn_Copy.setOnClickListener(copyListener);
    }

    public void setProgressFileCnt(int nCount, int nTotal, String strFormat) {
        // strFormat receives two integer arguments, the count and then the total.
        tv_FileCount.setText(String.format(strFormat, nCount, nTotal));
    }

    public void setnTotalCount(int nTotalCount) {
        this.nTotalCount = nTotalCount;
    }

    public void setRealTime(boolean isRealTime) {
        this.isRealTime = isRealTime;
    }

    public void setJumpCnt(int nJumpCnt) {
        this.nJumpCnt = nJumpCnt;
    }

    /**
     * 진행 상태
     * @param target   지금 파일 이름 (null 이면 그대로)
     * @param idx      지금 파일 순번
     * @param nCurrent 지금까지의 크기
     * @param nTotal   전체 크기
     * @param strSpeed 속도 (null 이면 보이지 않는다)
     */
    public void setProgress(String target, int idx, long nCurrent, long nTotal, String strSpeed) {
        if (isFinish) {
            return;
        }
        nCurrentIdx = idx;
        if (target != null) {
            tv_Target.setText(target);
        }
        // Shows a 1-based position capped at the total. idx 2 of 5 shows 3/5, and idx 4 or 5 both
        // show 5/5. A null speed becomes an empty string.
        tv_FileCount.setText(mActivity.getString(R.string.FileTransfer_Progress, Math.min(idx + 1, nTotalCount), nTotalCount,
                strSpeed == null ? "" : strSpeed));
        // Computes the percent in long math before the int cast. 512 of 2048 bytes gives 25. A
        // zero or negative total shows 0 instead of dividing by zero.
        pBar_Progress.setProgress(nTotal > 0 ? (int) (nCurrent * 100 / nTotal) : 0);
        tv_Size.setText(UnitTransfer.getInstance().memoryConverse2(nCurrent) + " / "
                + UnitTransfer.getInstance().memoryConverse2(nTotal));
    }

    public void setFinish(boolean isError, boolean isCancel) {
        // On error or cancel, the last setProgress idx counts as files done, so an error at idx 3
        // reports 3. On success the count is nTotalCount.
        setFinish(isError, isCancel, (isError || isCancel) ? nCurrentIdx : nTotalCount);
    }

    /**
     * 전송 끝: 결과를 보이고 취소 버튼 대신 닫기(받기 실패 시 이어받기) 버튼을 보인다.
     * @param isError        실패
     * @param isCancel       사용자가 취소
     * @param nSuccessedCnt  끝난 파일 수
     */
    public void setFinish(boolean isError, boolean isCancel, int nSuccessedCnt) {
        isFinish = true;
        isSuccess = !isError && !isCancel;

        String strResult;
        // Cancel is tested before error, so a call with both flags shows the cancel text.
        if (isCancel) {
            strResult = mActivity.getString(R.string.FileTransfer_Cancel, nSuccessedCnt, nTotalCount);
        } else if (isError) {
            strResult = mActivity.getString(R.string.FileTransfer_Fail, nSuccessedCnt, nTotalCount);
        } else {
            // On success the bar is forced to 100 and the text reports total of total, ignoring
            // nSuccessedCnt.
            pBar_Progress.setProgress(100);
            strResult = mActivity.getString(R.string.FileTransfer_Success, nTotalCount, nTotalCount);
        }
        if (nJumpCnt > 0) {
            strResult = strResult + "\n" + mActivity.getString(R.string.FileTransfer_Jump, nJumpCnt);
        }
        tv_Result.setText(strResult);
        tv_Result.setVisibility(View.VISIBLE);

        btn_Cancel.setVisibility(View.GONE);
        btn_Close.setVisibility(View.VISIBLE);
        // Continue appears only for a receive that failed with no cancel and is not real-time.
        // Nothing here hides it again.
        if (isReceive && isError && !isCancel && !isRealTime) {
            btn_Continue.setVisibility(View.VISIBLE);
        }
    }

    public void setOnCancelListener(String strCaption, View.OnClickListener listener) {
        btn_Cancel.setText(strCaption);
        btn_Cancel.setOnClickListener(listener);
    }

    public void setOnCloseListener(String strCaption, View.OnClickListener listener) {
        btn_Close.setText(strCaption);
        btn_Close.setOnClickListener(listener);
    }

    public void setOnContinueListener(String strCaption, View.OnClickListener listener) {
        btn_Continue.setText(strCaption);
        btn_Continue.setOnClickListener(listener);
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public boolean isFinish() {
        return isFinish;
    }

    // 끝나면 닫기
    public boolean isCheck() {
        // Reports the auto-close checkbox; whether the dialog is then dismissed is up to the
        // caller.
        return cb_AutoClose.isChecked();
    }
}
