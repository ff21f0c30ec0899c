package CalraBex.LicenserDemo;

import com.google.gson.JsonSyntaxException;

import java.awt.HeadlessException;

import sybeLia.DevTools;

/**
 * Class demonstrating group chat access for logged-in users.
 *
 * <p>This utility class provides functionality for accessing the group chat service
 * after checking network connectivity and user login.</p>
 *
 */
public class GroupChatUtils {

    /**
     * Main entry point for group chat access.
     *
     * @param args Command-line arguments (unused)
     */
    public static void main(String[] args) {
        groupChat();
    }

    /**
     * Checks connectivity and login, then opens the group chat.
     *
     * <p>This method performs the following steps:</p>
     * <ol>
     *   <li>Network connectivity check</li>
     *   <li>User login</li>
     *   <li>Group chat platform access</li>
     * </ol>
     *
     * @return boolean VIP flag (currently always false)
     * @throws HeadlessException
     * @throws JsonSyntaxException
     */
    public static boolean groupChat() throws HeadlessException, JsonSyntaxException {
        boolean vipFlag = false;
        if (LicenseUtils.canConnectToBioanno()) {
            if (LicenseUtils.accountLogin()) {
                LicenseUtils.jbrowserLink(LicenseConstants.ChatGroupLink);
            }
        } else {
            DevTools.recordLog("Network Error.");
        }
        return vipFlag;
    }

}
