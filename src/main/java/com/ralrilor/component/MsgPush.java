/*
 * Carries the device data of one push notification as eleven string fields, which one of four
 * constructors fills and plain getters read back. Each constructor first sets every field to ""
 * and then assigns only the fields it takes. A getter for a field that the chosen constructor does
 * not take therefore returns "", not null. The constructors differ only in argument count.
 */
package com.ralrilor.component;

import java.io.Serializable;

public class MsgPush implements Serializable{
    /**
     * A field holds null only when null was passed for it, because every constructor resets all
     * eleven fields to "" first.
     */
    private String DevID;
    private String DevDID;
    private String DevType;
    private String DevName;
    private String TIME;
    private String Account;
    private String ShareResult;
    private String DevBattery;
    private String Message;
    private String UserName;
    private String KeyType;
    /**
     * The four-argument battery form takes its arguments in the order DevID, DevName, TIME,
     * DevBattery. For example, ("d1","Door","t","80") leaves DevDID, Account, Message and the
     * other fields as "".
     */
    public MsgPush( String DevID, String DevName, String TIME, String DevBattery ){
        this.DevID = "";
        this.DevDID = "";
        this.DevType = "";
        this.DevName = "";
        this.TIME = "";
        this.Account = "";
        this.ShareResult = "";
        this.DevBattery = "";
        this.Message = "";
        this.UserName = "";
        this.KeyType = "";
        this.DevID = DevID;
        this.DevName = DevName;
        this.DevBattery = DevBattery;
        this.TIME = TIME;
    }
    /**
     * In the five-argument form Account comes first, and the last argument goes to ShareResult.
     */
    public MsgPush( String Account,String DevID, String DevName, String TIME, String ShareResult ){
        this.DevID = "";
        this.DevDID = "";
        this.DevType = "";
        this.DevName = "";
        this.TIME = "";
        this.Account = "";
        this.ShareResult = "";
        this.DevBattery = "";
        this.Message = "";
        this.UserName = "";
        this.KeyType = "";
        this.Account = Account;
        this.DevID = DevID;
        this.DevName = DevName;
        this.ShareResult = ShareResult;
        this.TIME = TIME;
    }
    /**
     * The six-argument form sets the four device fields, TIME and Message, while UserName and
     * KeyType stay "".
     */
    public MsgPush( String DevID, String DevDID, String DevType, String DevName, String TIME, String Message ){
        this.DevID = "";
        this.DevDID = "";
        this.DevType = "";
        this.DevName = "";
        this.TIME = "";
        this.Account = "";
        this.ShareResult = "";
        this.DevBattery = "";
        this.Message = "";
        this.UserName = "";
        this.KeyType = "";
        this.DevID = DevID;
        this.DevDID = DevDID;
        this.DevType = DevType;
        this.DevName = DevName;
        this.TIME = TIME;
        this.Message = Message;
    }
    /**
     * The seven-argument form sets the same device fields as the six-argument one, with UserName
     * and KeyType in place of Message, which stays "".
     */
    public MsgPush( String DevID, String DevDID, String DevType, String DevName, String TIME, String UserName, String KeyType ){
        this.DevID = "";
        this.DevDID = "";
        this.DevType = "";
        this.DevName = "";
        this.TIME = "";
        this.Account = "";
        this.ShareResult = "";
        this.DevBattery = "";
        this.Message = "";
        this.UserName = "";
        this.KeyType = "";
        this.DevID = DevID;
        this.DevDID = DevDID;
        this.DevType = DevType;
        this.DevName = DevName;
        this.TIME = TIME;
        this.UserName = UserName;
        this.KeyType = KeyType;
    }
    /**
     * The getters return the stored references as they are, with no defaulting of their own.
     */
    public String getDevID(){
        return this.DevID;
    }
    public String getDevDID(){
        return this.DevDID;
    }
    public String getDevType(){
        return this.DevType;
    }
    public String getDevName(){
        return this.DevName;
    }
    public String getTIME(){
        return this.TIME;
    }
    public String getAccount(){
        return this.Account;
    }
    public String getShareResult(){
        return this.ShareResult;
    }
    public String getDevBattery(){
        return this.DevBattery;
    }
    public String getMessage(){
        return this.Message;
    }
    public String getUserName(){
        return this.UserName;
    }
    public String getKeyType(){
        return this.KeyType;
    }
}
