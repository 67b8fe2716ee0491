/*
 * Compares dotted IPv4 address strings: whether two addresses share their first three octets, and
 * whether one address lies in the 10.x, 172.16–31.x or 192.168.x private ranges. Each method
 * parses the text itself with String.split and Integer.parseInt. A parse failure in isSameNetwork
 * returns false, and one in isNAT returns true.
 */
package velvato.jiran.com.flyingfile.util;

public class CheckNetwork {
    private static CheckNetwork instance = null;

    public static CheckNetwork getInstance() {
        if(instance == null)
            instance = new CheckNetwork();

        return instance;
    }

    /**
     * Checks whether both IP addresses share the first three octets.
     * The subnet mask is parsed but not used in the comparison.
     */
    public boolean isSameNetwork(String strMyIP, String strTargetIP, String strSubnetMask) {
        try {
            int[] integer_MyIP = new int[4];
            int[] integer_TargetIP = new int[4];

            int[] integer_SubnetMask = new int[4];

            // Limit 4 keeps extra dots in the last piece: "1.2.3.4.5" gives "4.5", which parseInt
            // rejects, so the result is false; fewer than four parts leave the remaining octets at
            // 0.
            String[] str_Temp = strMyIP.split("\\.", 4);

            for(int i=0; i<str_Temp.length; i++)
                integer_MyIP[i] = Integer.parseInt(str_Temp[i]);

            str_Temp = strTargetIP.split("\\.", 4);
            for(int i=0; i<str_Temp.length; i++)
                integer_TargetIP[i] = Integer.parseInt(str_Temp[i]);

            str_Temp = strSubnetMask.split("\\.", 4);
            for(int i=0; i<str_Temp.length; i++)
                integer_SubnetMask[i] = Integer.parseInt(str_Temp[i]);

            String[] bitArrTargetSubnet = new String[4];
            // A non-numeric mask octet still returns false through the catch, even though the mask
            // takes no part in the comparison.
            for(int i=0; i<integer_SubnetMask.length; i++)
                bitArrTargetSubnet[i] = String.format("%08d", Integer.parseInt(Integer.toBinaryString(integer_SubnetMask[i])));


            for (int i = 0; i < 3; i++) {
                // compare the first three octets
                if (integer_MyIP[i] != integer_TargetIP[i])
                    return false;

            }
        } catch(Exception e) {
            return false;
        }

        return true;
    }

    /**
     * @param strIP IP Address
     * @return true if the address is private or cannot be parsed
     */
    public boolean isNAT(String strIP) {
        String[] strTargetIP = strIP.split("\\.");
        int[] nTargetIP = new int[strTargetIP.length];
        // Any non-numeric part, IPv6 text such as "fe80::1" included, returns true.
        try {
            for(int i=0; i<strTargetIP.length; i++)
            {
                nTargetIP[i] = Integer.parseInt(strTargetIP[i]);
            }
        } catch(Exception e) {
            return true;
        }

        if(nTargetIP.length == 4) {
            switch (nTargetIP[0]) {
                case 192:
                    if (nTargetIP[1] != 168)
                        return false;

                    break;
                case 10:
                    break;
                case 172:
                    if (nTargetIP[1] >= 16 && nTargetIP[1] <= 31) {
                        break;
                    } else {
                        return false;
                    }
                default:
                    return false;
            }
        }

        return true;
    }
}
