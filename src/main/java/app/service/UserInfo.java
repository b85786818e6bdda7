/*
 * A plain bean for an account: name, password and two times kept as strings, each with a getter
 * and setter and null until set.
 */
package app.service;

/**
 * The account as the server knows it; validTime is null during the trial.
 */
public class UserInfo {

    private String userName;
    private String passWord;
    private String createTime;
    /**
     * Held as text only; nothing here parses or checks its format.
     */
    private String validTime;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getValidTime() {
        return validTime;
    }

    public void setValidTime(String validTime) {
        this.validTime = validTime;
    }
}
