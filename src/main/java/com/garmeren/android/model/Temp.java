/*
 * Stores one locally created chat row through ActiveAndroid and turns it into two other forms: a
 * Chat for display via parseChat, and the request parameters for sending it via getHttpParams.
 * parseChat negates getDbId(), so that value must be non-null before conversion. Each @Column name
 * is the stored column for the field below it.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class Temp extends Model {
    @Column(name = "roomid")
    public Long roomid;
    @Column(name = "type")
    public Integer type;
    @Column(name = "title")
    public String title;
    @Column(name = "message")
    public String message;
    @Column(name = "takentime")
    public Long takentime;
    @Column(name = "lat")
    public Double lat;
    @Column(name = "log")
    public Double log;
    @Column(name = "radius")
    public Double radius;
    @Column(name = "address")
    public String address;
    @Column(name = "audiourl")
    public String audiourl;
    @Column(name = "fileurl")
    public String fileurl;
    @Column(name = "pageurl")
    public String pageurl;
    @Column(name = "points")
    public Long points;
    @Column(name = "timer")
    public Integer timer;
    @Column(name = "fromid")
    public Long fromid;
    /**
     * Stored in column towho; a non-null value makes parseChat copy points and makes getHttpParams
     * send a to parameter.
     */
    @Column(name = "towho")
    public Long to;
    @Column(name = "subtype")
    public Integer subtype;
    @Column(name = "allowpin")
    public Integer allowpin;
    @Column(name = "referenceid")
    public Long referenceid;
    @Column(name = "eventid")
    public Long eventid;
    @Column(name = "cid")
    public Long cid;

    public Temp() {
    }

    @Override
    public Long getID() {
        return getDbId();
    }

    /**
     * host supplies only the display name and must not be null; the account id comes from
     * AppConfiguration.
     */
    public Chat parseChat(User host) {
        Chat chat = new Chat();
        // Negated local row id, e.g. row 7 gives Chat ID -7, so it never equals any positive ID.
        chat.ID = -getDbId();
        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
        chat.m_FirstName = host.FirstName;
        chat.m_LastName = host.LastName;
        chat.Type = type;
        chat.SubType = subtype;
        chat.FromID = fromid;
        chat.ReferenceID = referenceid;
        chat.FollowingID = eventid;
        chat.Title = title;
        chat.Message = message;
        chat.Address = address;
        chat.Lat = lat;
        chat.Log = log;
        chat.Radius = radius;
        chat.FileUrl = fileurl;
        chat.AudioUrl = audiourl;
        chat.PageUrl = pageurl;
        // The single takentime fills taken, create and modify time alike.
        chat.TakenTime = takentime;
        chat.CreateTime = takentime;
        chat.ModifyTime = takentime;
        if (to != null) {
            chat.Points = points;
        }
        return chat;
    }

    /**
     * Builds the form fields for sending this row: room, type, subtype and takentime are always
     * added even when null, every other field only when non-empty or non-null.
     */
    public List<NameValue> getHttpParams() {
        List<NameValue> values = new ArrayList<NameValue>();
        values.add(new NameValue("room", roomid));
        if (!TextUtils.isEmpty(title)) {
            values.add(new NameValue("title", title));
        }
        if (!TextUtils.isEmpty(message)) {
            values.add(new NameValue("message", message));
        }
        values.add(new NameValue("type", type));
        values.add(new NameValue("subtype", subtype));
        if (Util.validateLocation(lat, log)) {
            // Sent as one comma-joined value, e.g. lat 1.5, log 2.5, radius 100.0 gives
            // "1.5,2.5,100.0"; radius is not checked here, so a null radius prints as null.
            values.add(new NameValue("geocode", lat + "," + log + "," + radius));
        }
        if (!TextUtils.isEmpty(address)) {
            values.add(new NameValue("address", address));
        }
        values.add(new NameValue("takentime", takentime));
        if (!TextUtils.isEmpty(fileurl)) {
            values.add(new NameValue("fileurl", fileurl));
        }
        if (!TextUtils.isEmpty(pageurl)) {
            values.add(new NameValue("pageurl", pageurl));
        }
        if (points != null) {
            // The points column is sent under the name photoid.
            values.add(new NameValue("photoid", points));
        }
        if (allowpin != null) {
            values.add(new NameValue("allowpin", allowpin));
        }
        if (fromid != null) {
            values.add(new NameValue("fromid", fromid));
        }
        if (referenceid != null) {
            values.add(new NameValue("referenceid", referenceid));
        }
        if (timer != null) {
            values.add(new NameValue("timer", timer));
        }
        if (to != null) {
            values.add(new NameValue("to", to));
        }
        return values;
    }
}
