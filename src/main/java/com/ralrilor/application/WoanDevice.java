package com.ralrilor.application;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WoanDevice {
	private String id, name, did, devtype, bind, gateway, devstatus, check;
	/**
	 * Only localKey starts as an empty string; the other fields start as null until set.
	 */
	private String localName, cloud, push,localKey = "";

	private String devKey;
    private String Version;

public String getCloud() {
	return cloud;
}

public void setCloud(String cloud) {
	this.cloud = cloud;
}

public String getPush() {
	return push;
}

public void setPush(String push) {
	this.push = push;
}

public String getLocalKey() {
	return localKey;
}

public void setLocalKey(String localKey) {
	this.localKey = localKey;
}

	public String getCheck() {
		return check;
	}

	public void setCheck(String check) {
		this.check = check;
	}

	public String getLocalName() {
		return localName;
	}

	/**
	 * The local name is the user's plain text (as typed, or a default such as "Visitdoor\t1"), and
	 * Device.db keeps it so: it is stored as it is, with no URL decoding.
	 */
	public void setLocalName(String localName) {
		this.localName = localName;
	}

	
public void setID(String ID){
	this.id = ID;
}

/**
 * URL-decodes the server's name and reads %XX bytes as GB2312, with '+' becoming a space; a null
 * name stays null.
 */
public void setNAME(String NAME){
	if (NAME != null) {
	try {
		NAME = URLDecoder.decode(NAME,"gb2312");
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}
	this.name= NAME;
	} else
	{
		this.name = null;
	}
}

public void setDID(String DID){
	this.did = DID;
}

public void setTYPE(String TYPE){
	this.devtype = TYPE;
}

public void setBIND(String BIND){
	this.bind = BIND;
}

public void setGATE(String GATE){
	this.gateway=GATE;
}

public void setSTATUS(String STATUS){
	this.devstatus=STATUS;
}

public String getNAME(){
	return this.name;
}

public String getID(){
	return this.id;
}

public String getDID(){
	return this.did;
}

public String getTYPE(){
	return this.devtype;
}

public String getBIND(){
	return this.bind;
}

public String getGATE(){
	return this.gateway;
}

public String getSTATUS(){
	return this.devstatus;
}
public String getDevKey() {
	return this.devKey;
}

public void setDevKey(String key) {
	this.devKey = key;
}

    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        Version = version;
    }
}
