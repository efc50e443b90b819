/*
 * Wraps one JSch SFTP channel with helpers for connecting, downloading, uploading, deleting and
 * checking remote entries. getInstance splits a host string into host and port and calls connect,
 * which stores the opened channel in the sftp field. Every later method works through that field,
 * so connect must succeed first. get and put move the remote and local working directories for one
 * transfer and restore them in a finally block. The existence and directory checks list the
 * current remote directory and match entries by name.
 */
package com.brinofen.version.utils;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class SFTPClient {
    /**
     * Stays null until connect opens a channel; get and put throw on null, while the other methods
     * dereference it directly.
     */
    private ChannelSftp sftp = null;

    /**
     * Supplies the given passphrase for the private key, no password, and answers no to every
     * yes/no prompt. Messages go to standard output.
     */
    static public class MyUserInfo implements UserInfo {
        private String passphrase = null;

        public MyUserInfo(String pass) {
            passphrase = pass;
        }

        public String getPassphrase() {
            return passphrase;
        }

        public String getPassword() {
            return null;
        }

        public boolean promptPassphrase(String s) {
            return true;
        }

        public boolean promptPassword(String s) {
            return true;
        }

        public boolean promptYesNo(String s) {
            return false;
        }

        public void showMessage(String s) {
            System.out.println(s);
        }
    }

    /**
     * Anything after the first colon up to a slash is the port, so "host:2222/dir" connects to
     * "host" on 2222; without a colon the port is 22. A non-numeric port throws
     * NumberFormatException.
     */
    public static SFTPClient getInstance(String ip,String user,String passwd) throws NumberFormatException, JSchException{
    	SFTPClient sftpclient = new SFTPClient();
    	String port = null;
    	if(ip.contains(":")){
    		port = ip.substring(ip.indexOf(":")+1);
    		if(port.contains("/")){
    			port = port.substring(0,port.indexOf("/"));
    		}
    		ip = ip.substring(0,ip.indexOf(":"));
    	}
    	else
    		port = "22";
    	
    	sftpclient.connect(ip, Integer.parseInt(port), user, passwd);    	
    	return sftpclient;
    }
    
    
    public ChannelSftp getSftp() {
		return sftp;
	}

    public void connect(String ip, String user, String passwd) throws JSchException {
        connect(ip, 22, user, passwd);
    }

    public void connect(String ip, int port, String user, String passwd) throws JSchException {
        // Both login attempts read the same known_hosts file under the HOME directory.
        String knownHosts = System.getenv("HOME") + "/.ssh/known_hosts";
        JSch jsch = new JSch();
        jsch.setKnownHosts(knownHosts);
        Session ssh = jsch.getSession(user, ip, port);
        // Session.connect throws JSchException when login fails, so the key fallback below runs
        // only when passwd is blank.
        if (StringUtils.isNotBlank(passwd)) {
            ssh.setPassword(passwd);

            ssh.connect();
        }

        // no password login happened: fall back to the private key in ~/.ssh
        if (!ssh.isConnected()) {
            // A fresh JSch and session are built so that the key identity is registered for this
            // second attempt.
            jsch = new JSch();
            jsch.setKnownHosts(knownHosts);
            ssh = jsch.getSession(user, ip, port);
            String keyFile = System.getenv("HOME") + "/.ssh/id_rsa";
            jsch.addIdentity(keyFile);
            String passphrase = "CHANGE_ME_PASSPHRASE";

            UserInfo userinfo = new MyUserInfo(passphrase);
            ssh.setUserInfo(userinfo);
            ssh.connect();
        }

        // The channel is opened on whichever session connected and is kept for all later calls.
        Channel channel = ssh.openChannel("sftp");
        channel.connect();
        sftp = (ChannelSftp) channel;
    }

    /**
     * 文件名称 允许存在相对路径与绝对路径
     * @param src remote file name
     * @param dst local file name
     * @throws Exception 
     */
    public void get(String src, String dst, String remotedir, String localdir) throws Exception {
    	if(StringUtils.isBlank(src)) throw new NullPointerException("src file name is empty or null");
    	
    	// An empty dst takes the last path segment of src, so "logs/a.txt" is saved as "a.txt".
    	if(StringUtils.isEmpty(dst)){           //目标文件名为空，保存到当前目录，使用源文件名
    		if(src.contains("/"))
    			dst = src.substring(src.lastIndexOf('/')+1);
    		else
    			dst = src;
    	}
    	
    	// A channel that is not connected but not closed is reconnected; a null or closed channel
    	// cannot be and throws.
    	if(sftp==null || !sftp.isConnected() || sftp.isClosed()) {       //连接状态检测，如果断开则重新连接  
    		if(sftp==null || sftp.isClosed())
    			throw new Exception("SFTP is not connected");   //sftp不可以进行重新连接
    		else
    			sftp.connect();
    	}
    	// Both working directories are saved here so the finally block can put them back.
    	String curPath = sftp.pwd();     //保存sftp初始路径，后面用于恢复
    	String curLocalPath = sftp.lpwd();
    	
    	//两端的目录同时改变，如果后续丢出异常，明确要提示是那一端的目录不正确
    	try {
    		if(!StringUtils.isEmpty(remotedir)) {
		    	// isRemoteDir throws SftpException itself when remotedir is absent from the
		    	// listing, so this message appears only when it exists but is not a directory.
		    	if( !isRemoteDir(remotedir) ) throw new Exception("is not folder :"+remotedir);
		    	sftp.cd(remotedir);
    		}
    	    	
	    	if(!StringUtils.isEmpty(localdir)){
		    	File folder = new File(localdir);
		    	if(!folder.isDirectory()) throw new Exception("is not folder :"+localdir);
		    	sftp.lcd(localdir);
		    	
		    	File file = new File(dst);
		    	if(file.exists() && file.isDirectory())
		    		throw new SftpException(ChannelSftp.SSH_FX_FAILURE,"dest file is a folder:"+file.getAbsolutePath());   //需要手动捕获此异常
	    	}

    		// src is resolved against the remote working directory and dst against the local one
    		// set above.
    		sftp.get(src,dst);
		} catch (Exception e) {			
			throw e;
		} finally{   //无论是否异常都要恢复路径
	    	// Restoring in finally keeps each call from changing the directories the next call
	    	// starts in.
	    	sftp.cd(curPath);
	    	sftp.lcd(curLocalPath);
		}
    }

    /**
     * 远程目录不会自动创建，不存在则丢出异常
     * @param localfile
     * @param remotefile	remote file name
     * @param remotedir     remote dir
     * @throws Exception when error
     */
    public void put(String localfile, String remotefile, String remotedir)
    		throws Exception {
    	if(StringUtils.isBlank(localfile)) throw new IOException("localfile name is Empty");
    	
    	if(sftp==null || !sftp.isConnected() || sftp.isClosed()) {       //连接状态检测，如果断开则重新连接
    		if(sftp==null || sftp.isClosed())
    			throw new Exception("SFTP is not connected");   //sftp不可以进行重新连接
    		else sftp.connect();
    	}
    	String curLocalPath = sftp.lpwd();
    	String curPath = sftp.pwd();   //保存sftp初始路径，后面用于恢复
    	
    	try{
	    	// An empty remotefile takes the local file's name and switches the local directory to
	    	// its parent, so "/data/a.txt" uploads as "a.txt" from "/data".
	    	if(StringUtils.isEmpty(remotefile)){    //目标文件名为空，保存到当前的远端目录，使用源文件名(去掉路径)
	    		File l_file = new File(localfile);
	    		if(l_file.isDirectory())		//不会把目录结构带上传到服务器
	    			throw new Exception("not supported put folder:"+localfile);
	    		remotefile = l_file.getName();    //获得文件名，不包括路径
	    		if(l_file.getAbsoluteFile().getParentFile()!=null)
	    			sftp.lcd(l_file.getAbsoluteFile().getParent());    //将本地目录设置成本地文件路径
	    	}
	    	if(!StringUtils.isEmpty(remotedir)){        // 远程目录，不存在则报错
		    	if( !isRemoteDir(remotedir) ) throw new Exception("Special remote folder is not exist:"+remotedir);
		    	sftp.cd(remotedir);
	    	}
	    
	    	sftp.put(localfile,remotefile);
    	}catch(Exception e){
    		// The cleanup runs in whatever remote directory is current at failure, which is
    		// remotedir once the cd above has run.
    		delRemoteFile(remotefile); //出错时删除远端的remotefile
    		throw e;
    	}finally{
    		sftp.cd(curPath);
    		sftp.lcd(curLocalPath);
    	}
    }

    /**
     * 路径可能包含相对路径，相当于search当前目录
     * @param remotefile
     * @throws SftpException
     */
    public void delRemoteFile(String remotefile) throws SftpException {
        // Existence is checked by name in the current remote directory; directories are removed
        // with rmdir, files with rm.
        if(RemoteFileExist(remotefile)){
        	if(!isRemoteDir(remotefile))
        		sftp.rm(remotefile);
        	else
        		sftp.rmdir(remotefile);
        }
    }

    /**
     * The channel is disconnected before its session.
     */
    public void close() throws Exception {
    	sftp.disconnect();
        sftp.getSession().disconnect();
    }

    /**
     * sftp端当前目录下是否存在名为remotefile的文件
     *
     * @param remotefile
     * @return 是否存在
     * @throws SftpException
     */
    public boolean RemoteFileExist(String remotefile) throws SftpException {
        // Each entry's file name is compared exactly with remotefile; the first match returns
        // true.
        Vector vect = sftp.ls(sftp.pwd());
        for (Object obj : vect.toArray()) {
            if (((ChannelSftp.LsEntry) obj).getFilename().equals(remotefile)) {
                return true;
            }
        }
        return false;
    }

    /**
     * sftp端当前目录下是否是名为path的目录 or 或相对目录下path的文件是否是目录
     *
     * @param path
     * @return 是否是目录
     * @throws SftpException path不存在时
     */
    public boolean isRemoteDir(String path) throws SftpException {
    	String filename = null;
    	Vector vect = null;
    	// For "a/b/c" this lists pwd + "/a/b" and looks for "c"; without a slash it lists pwd and
    	// looks for the whole path.
    	if(path.contains("/")){
    		vect = sftp.ls(sftp.pwd()+"/"+path.substring(0,path.lastIndexOf('/')));
    		filename = path.substring(path.lastIndexOf('/')+1);
    	}
    	else{
    		vect = sftp.ls(sftp.pwd());
    		filename = path;
    	}
    	
    	for (Object obj : vect) {
			if (((ChannelSftp.LsEntry) obj).getFilename().equals(filename)) {
				return ((ChannelSftp.LsEntry) obj).getAttrs().isDir();
			}
		}
		
		// No matching entry means the path does not exist, reported as SftpException with id -1.
		throw new SftpException(-1,path+" is not exist");
    }
}
