/*
 * Holds registration credentials and profile fields as public strings, all set by its single
 * constructor; unlike LoginEvent it has no extra field.
 */
package com.garmeren.android.events;

public class RegisterEvent {
    public String email;            //邮箱
    public String password;         //密码
    public String firstname;
    public String lastname;
    public String channel;          //域
    public String app;              //应用名称
    public String fbid;             //第三方fbid
    public String hosturl;
    public String pin;
    public String cc;
    public String nickname;
    public String sex;

    /**
     * Stores each argument unchanged, without checks, so any of them may be null, and all fields
     * stay public and mutable afterwards.
     */
    public RegisterEvent(String email, String password, String firstname, String lastname, String channel, String app, String fbid, String hosturl, String pin, String cc, String nickname, String sex) {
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
