/*
 * Pairs a URG message with the ack number that URGReSendThread compares against the receive head.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.msg;

public class URGReSendDomain {
	int ack;
	SendMessage msg;
	
	public URGReSendDomain(int ack, SendMessage msg)
	{
		this.ack = ack;
		this.msg = msg;
	}
	
	public int getAck()
	{
		return ack;
	}
	
	public SendMessage getMsg()
	{
		return msg;
	}
}
