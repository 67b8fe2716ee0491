/*
 * Builds and reads the one-byte flag field of an RUDP packet header, with six flags from URG 0x20
 * down to FIN 0x01, each on its own bit. The setters add or subtract a flag's value in controlBit
 * and record it in a matching boolean, so a flag is added once and removed only after it was
 * added. The is* readers test the byte with a mask instead of the booleans.
 * RUDPPacket.generateControlBit builds an object with the no-argument constructor, while
 * RUDPPacket's flag readers wrap a received byte with the byte constructor and only read it.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.packet;

/**
 *
 * 제어 비트 관련
 *
 * | URG | ACK | PSH | RST | SYN | FIN |
 */

public class ControlBit
{
    public static final byte URG_FLAG = 0x20; // 6번 Bit
    public static final byte ACK_FLAG = 0x10; // 5번 Bit
    public static final byte PSH_FLAG = 0x08; // 4번 Bit
    public static final byte RST_FLAG = 0x04; // 3번 Bit
    public static final byte SYN_FLAG = 0x02; // 2번 Bit
    public static final byte FIN_FLAG = 0x01;

    /**
     * Holds the flags as bits. Each flag is a distinct power of two, so adding one equals OR-ing
     * it: SYN 0x02 + ACK 0x10 = 0x12.
     */
    private byte controlBit = 0;

    /**
     * These booleans record which flags this object has added, so a setter changes controlBit only
     * when the state flips. The byte constructor leaves them false.
     */
    private boolean isURG = false;
    private boolean isACK = false;
    private boolean isPSH = false;
    private boolean isRST = false;
    private boolean isSYN = false;
    private boolean isFIN = false;

    /**
     *
     * 생성자
     */
    public ControlBit() {}

    /**
     *
     * 생성자
     */
    public ControlBit( byte cb )
    {
        controlBit = cb;
    }

    public byte getControlBit()
    {
        return controlBit;
    }

    /**
     * Acts only on a change of state. Without that guard, a second setURG(true) would add 0x20
     * again and carry into bit 0x40. The other five setters follow the same pattern.
     */
    public void setURG( boolean isParam )
    {
        if( this.isURG != isParam )
        {
            this.isURG = isParam;

            if( isParam )
            {
                controlBit += URG_FLAG;
            }
            else
            {
                controlBit -= URG_FLAG;
            }
        }
    }

    public void setACK( boolean isParam )
    {
        if( this.isACK != isParam )
        {
            this.isACK = isParam;

            if( isParam )
            {
                controlBit += ACK_FLAG;
            }
            else
            {
                controlBit -= ACK_FLAG;
            }
        }
    }

    public void setPSH( boolean isParam )
    {
        if( this.isPSH != isParam )
        {
            this.isPSH = isParam;

            if( isParam )
            {
                controlBit += PSH_FLAG;
            }
            else
            {
                controlBit -= PSH_FLAG;
            }
        }
    }

    public void setRST( boolean isParam )
    {
        if( this.isRST != isParam )
        {
            this.isRST = isParam;

            if( isParam )
            {
                controlBit += RST_FLAG;
            }
            else
            {
                controlBit -= RST_FLAG;
            }
        }
    }

    public void setSYN( boolean isParam )
    {
        if( this.isSYN != isParam )
        {
            this.isSYN = isParam;

            if( isParam )
            {
                controlBit += SYN_FLAG;
            }
            else
            {
                controlBit -= SYN_FLAG;
            }
        }
    }

    public void setFIN( boolean isParam )
    {
        if( this.isFIN != isParam )
        {
            this.isFIN = isParam;

            if( isParam )
            {
                controlBit += FIN_FLAG;
            }
            else
            {
                controlBit -= FIN_FLAG;
            }
        }
    }

    /**
     * Reads the bit from controlBit rather than from the boolean field, so it also answers for
     * bytes passed to the byte constructor.
     */
    public boolean isURG()
    {
        boolean ret = false;

        if( ( controlBit & URG_FLAG ) == URG_FLAG )
        {
            ret = true;
        }

        return ret;
    }

    public boolean isACK()
    {
        boolean ret = false;

        if( ( controlBit & ACK_FLAG ) == ACK_FLAG )
        {
            ret = true;
        }

        return ret;
    }

    public boolean isPSH()
    {
        boolean ret = false;

        if( ( controlBit & PSH_FLAG ) == PSH_FLAG )
        {
            ret = true;
        }

        return ret;
    }

    public boolean isRST()
    {
        boolean ret = false;

        if( ( controlBit & RST_FLAG ) == RST_FLAG )
        {
            ret = true;
        }

        return ret;
    }

    public boolean isSYN()
    {
        boolean ret = false;

        if( ( controlBit & SYN_FLAG ) == SYN_FLAG )
        {
            ret = true;
        }

        return ret;
    }

    public boolean isFIN()
    {
        boolean ret = false;

        int flag = controlBit & FIN_FLAG;
        if( flag == FIN_FLAG )
        {
            ret = true;
        }

        return ret;
    }

    /**
     * True only when none of the six flags is set. Bits 0x40 and 0x80 are not tested, so a byte of
     * 0x40 alone still counts as data.
     */
    public boolean isData()
    {
        boolean ret = false;

        if( !isACK() && !isFIN() && !isPSH() && !isRST() && !isSYN() && !isURG() )
        {
            ret = true;
        }

        return ret;
    }
}
