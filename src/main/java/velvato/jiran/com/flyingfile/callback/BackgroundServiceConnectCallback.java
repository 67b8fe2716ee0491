/*
 * Events a background service reports to its listener: the stages of connecting to a PC agent and
 * the outcome, changes in the list of available agents, and account changes that affect the
 * session. The interface only declares these events; each implementer decides what happens for
 * each one.
 */
package velvato.jiran.com.flyingfile.callback;

import java.util.List;

import velvato.jiran.com.flyingfile.model.BackgroundServiceSessionInfoDomain;
import velvato.jiran.com.flyingfile.model.PCAgentNetworkInfoDomain;

/**
 * 백그라운드 서비스의 PC 연결 상태 이벤트
 */
public interface BackgroundServiceConnectCallback {
    void onInit();

    void onConnectDirect();

    void onConnectServerRelay();

    void onConnectStun();

    void onConnectReady();

    void onConnectSuccess(BackgroundServiceSessionInfoDomain session, int isServerRelay);

    void onConnectDeny();

    void onConnectFail(PCAgentNetworkInfoDomain info);

    void onConnectClose();

    void onAgentNetworkInformationEvent(int count);

    void onChangeAgentList(List<PCAgentNetworkInfoDomain> list);

    void onMultipleAgentList(List<PCAgentNetworkInfoDomain> list);

    void onChangePassword();

    void onChangeEmail();

    void onDropAccount();

    void onOtherAgentLogin(String strUUID);
}
