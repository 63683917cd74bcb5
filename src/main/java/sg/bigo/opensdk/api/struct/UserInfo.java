/*
 * Holds a user id and account name and writes them as an 8-byte long followed by a
 * MediaUtil-encoded string; size() adds 8 to MediaUtil's string size, and unmarshall reads the
 * fields back in the same order.
 */
package sg.bigo.opensdk.api.struct;

import android.text.TextUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;

import app.config.protocol.Marshallable;

import app.audio2.MediaUtil;

public class UserInfo implements Marshallable {
    public long uid;
    public String userAccount;

    public UserInfo() {
        this.uid = 0;
        this.userAccount = "";
    }

    public UserInfo(long uid, String userAccount) {
        this.uid = uid;
        this.userAccount = userAccount;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserInfo)) {
            return false;
        }
        UserInfo other = (UserInfo) obj;
        // A uid of 0 on either side makes this false, so an instance with uid 0 is not even equal
        // to itself.
        return this.uid != 0 && other.uid != 0 && TextUtils.equals(other.userAccount, userAccount) && other.uid == this.uid;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit uid into 32 bits by XOR of its halves, then mixes in the account hash,
        // with 0 for a null account.
        return 31 * (int) (uid ^ (uid >>> 32)) + (userAccount == null ? 0 : userAccount.hashCode());
    }

    @Override
    public int size() {
        return 8 + MediaUtil.sizeOfString(this.userAccount);
    }

    @Override
    public String toString() {
        return "UserInfo{uid=" + uid + ",userAccount=" + userAccount + "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer buf) {
        buf.putLong(uid);
        MediaUtil.putString(buf, userAccount);
        return buf;
    }

    @Override
    public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
        try {
            uid = buf.getLong();
            userAccount = MediaUtil.getString(buf);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
