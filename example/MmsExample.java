import com.lormetra.mmshttp.RespInfo;
import com.lormetra.mmshttp.utils.MMSHttpClientUtil;

/**
 * Example: runs bind, sendMms, getReport and getMms in turn against the gateway named by
 * serverUrl in mmsHttpConf.properties, and prints each answer.
 * Usage: MmsExample account password phones file
 */
public class MmsExample {

    public static void main(String[] args) {
        // Fewer than four arguments exits with status 2 before any request; arguments past the
        // fourth are ignored.
        if (args.length < 4) {
            System.err.println("usage: MmsExample account password phones(comma-separated) file");
            System.exit(2);
        }
        // The millisecond clock makes a new msgid on each run, so this run's reports can be told
        // apart.
        String _msgid = "EX" + System.currentTimeMillis();
        print("bind", MMSHttpClientUtil.bind(args[0], args[1]));
        print("sendMms " + _msgid, MMSHttpClientUtil.sendMms(args[0], args[1], _msgid, args[2], "example", args[3], ""));
        print("getReport", MMSHttpClientUtil.getReport(args[0], args[1]));
        print("getMms", MMSHttpClientUtil.getMms(args[0], args[1]));
    }

    private static void print(String iRequest, RespInfo iRespInfo) {
        System.out.println(iRequest + ": HTTP " + iRespInfo.getHttpStatus() + ", success "
                + MMSHttpClientUtil.whetherSuccess(iRespInfo) + "\n  " + iRespInfo.getResponseVal());
    }
}
