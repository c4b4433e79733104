/*
 * Holds login credentials and profile fields as public strings; which of them are set depends on
 * the constructor used, and the rest stay null.
 */
package com.garmeren.android.events;

public class LoginEvent {
    public String email;            //邮箱
    public String password;         //密码
    public String firstname;
    public String lastname;
    public String channel;          //域
    public String app;              //应用名称
    public String fbid;             //第三方fbid
    public String hosturl;
    public String extra;            //扩展字段
    public String pin;
    public String cc;
    public String nickname;
    public String sex;

    /**
     * Sets only email, first name, fbid, host URL and extra; password, names, channel, app, pin,
     * cc, nickname and sex stay null.
     */
    public LoginEvent(String email, String firstname, String fbid, String hosturl, String extra) {
        this.email = email;
        this.firstname = firstname;
        this.fbid = fbid;
        this.hosturl = hosturl;
        this.extra = extra;
    }

    /**
     * Sets every field except extra, which stays null, so a receiver cannot rely on extra being
     * present.
     */
    public LoginEvent(String email, String password, String firstname, String lastname, String channel, String app, String fbid, String hosturl, String pin, String cc, String nickname, String sex) {
        this.email = email;
        this.password = password;
        this.firstname = firstname;
        this.lastname = lastname;
        this.channel = channel;
        this.app = app;
        this.fbid = fbid;
        this.hosturl = hosturl;
        this.pin = pin;
        this.cc = cc;
        this.nickname = nickname;
        this.sex = sex;
    }
}
