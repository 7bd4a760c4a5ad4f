/*
 * Copies files to and from a remote host and runs remote commands over an SSH session the caller
 * has already opened, and reports each outcome as a string: "true", "false", the exception text or
 * the command output. Transfers use an SFTP channel with a progressMonitor, or the `alt_` variants
 * use an exec channel that speaks the scp byte protocol, with checkAck reading its status bytes.
 * Each public method opens its own channel and disconnects it before returning, but leaves the
 * session open. Every step is logged through the shared client.
 */
package com.evderia.plugins.user;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class SshUtils {
	/**
	 * Log sink for every method and for the inner progressMonitor; its bLog flag also turns on the
	 * extra diagnostics in sftp_download.
	 */
	private SFTPclient client;

	public SshUtils(final SFTPclient thesftpclient) {
		this.client = thesftpclient;
	}

	public String sftp_Exists(final Session session, final String dir) {
		ChannelSftp channel=null;
		String ErrorMessage=null;
		try {
			final Channel channelO = session.openChannel("sftp");
			channelO.connect();
			channel= (ChannelSftp) channelO;
			// lstat does not follow symlinks, so a link whose target is missing still counts as
			// existing; a missing path makes JSch throw, which yields "false".
			final boolean bExist = (channel.lstat(dir) != null);
			if (bExist)
				ErrorMessage="true";

		} catch (final Exception e) {
			client.addLogLine("EXISTS ERROR", e + "");
			ErrorMessage="false";
		}
		// Disconnect sits in its own try because channel is still null when openChannel or connect
		// failed, and that exception is swallowed.
		try {
			channel.disconnect();
		} catch (final Exception e) {
		}
		return (ErrorMessage);
	}
	public String sftp_upload(Session session, final String pwd, final String filename, final String source) {
		ChannelSftp channel;
		Channel channelO=null;
		String ErrorMessage=null;
		try {
			channelO = session.openChannel("sftp");
			channelO.connect();
			channel = (ChannelSftp) channelO;
			// The cd is needed so that the relative filename given to put resolves inside pwd.
			channel.cd(pwd);
			String DestinationName=pwd+"/"+filename;
			client.addLogLine("UL", "-source: "+source+" -to: "+DestinationName);
			channel.put(source, filename, new progressMonitor("UL"));
			channel.disconnect();
			ErrorMessage="true";
		} catch (final Exception e) {
			client.addLogLine("ERROR", e + "");
			ErrorMessage=e+"";
		}
		// Closes the channel when an exception left it open after opening; on success it repeats
		// the disconnect already done above.
		if (channelO != null) channelO.disconnect();
		return (ErrorMessage);
	}
	public String sftp_download(Session session, final String pwd, final String filename, final String destination) {
		ChannelSftp channel;
		Channel channelO=null;
		boolean bFileExists=false;
		String command="Nothing";
		String ErrorMessage=null;
		try {
			channelO = session.openChannel("sftp");
			channelO.connect();
			channel = (ChannelSftp) channelO;
			channel.cd(pwd);
			// These probes only write to the log; the whoami and ls commands run on separate exec
			// channels of the same session through ssh_command.
			if (client.bLog) {
				// log remote user, path and permissions for diagnosis
				String target=pwd+"/"+filename;
				bFileExists=existsDirectory(channel,pwd);
				if (bFileExists)
					client.addLogLine("DL", "Directory Exists: "+pwd);
				client.addLogLine("PWD", channel.pwd());
				client.addLogLine("DL-REALPATH", channel.realpath(target));
				command = "whoami";
				String errmsg = ssh_command(session,command);
				client.addLogLine("DL", command+": "+errmsg);
				command ="ls -l "+shellQuote(target); 
				errmsg = ssh_command(session,command);
				client.addLogLine("DL", "perms: "+errmsg);
				// bFileExists is reused: it first held the directory check and now holds the file
				// check, relative to the directory set by cd.
				bFileExists=existsFile(channel,filename);
				if (bFileExists)
					client.addLogLine("DL", "File exists: "+filename);
				client.addLogLine("DL", "-from: "+target+" -to: "+destination);
			}
			channel.get(filename, destination, new progressMonitor("DL"));
			channel.disconnect();
			ErrorMessage="true";
		} catch (final Exception e) {
			client.addLogLine("ERROR", e + "");
			ErrorMessage=""+e;
		}
		if (channelO != null) channelO.disconnect();
		return (ErrorMessage);
	}
	/**
	 * Gets stdout before connect so no early output is missed, then reads until end of stream,
	 * which blocks until the remote command closes its output. Each byte is cast to a char, so
	 * only single-byte text comes through unchanged; on failure the "Failed: ..." text is returned
	 * in place of output.
	 */
	public String ssh_command(Session session, final String command) {
		ChannelExec channel=null;
		String result="";
		String ErrorMessage=null;
		try {
			channel = (ChannelExec) session.openChannel("exec");
			client.addLogLine("CMD", command);
			channel.setCommand(command);
			InputStream in=channel.getInputStream();
			channel.connect();
			int c=in.read();
			while(c!=-1){
			  result+=(char)c;
			  c=in.read();
			}
			channel.disconnect();
		} catch (final Exception e) {
			client.addLogLine("ERROR", e + "");
			ErrorMessage="Failed: "+e;
			result=ErrorMessage;
		}
		if (channel != null) channel.disconnect();
		return (result);
	}
	/**
	 * Lists the name relative to the current remote directory and treats a non-empty listing as
	 * existing; an ls error is logged with its SFTP status id and gives false.
	 */
	@SuppressWarnings("unchecked")
	private boolean existsFile(ChannelSftp channel, String filename) {
		Vector<Object> v;
		try {
			v = channel.ls(filename);
		} catch (SftpException ex) {
			client.addLogLine("ERROR", "Unexpected exception during ls files on sftp: " + ex.id + ":" + ex.getMessage());
			return false;
		}

		return v != null && !v.isEmpty();
	}
	/**
	 * stat follows symlinks, so a link to a directory counts; any SftpException, such as a missing
	 * path or denied access, leaves the result false.
	 */
	public  boolean existsDirectory(ChannelSftp channel, final String remoteParent) {
		boolean bExists=false;
		
		try {
			bExists = channel.stat(remoteParent).isDir();
		} catch (SftpException e) {
		}
		
		return bExists;
		
	} 
	/**
	 * Acts as the scp sink for a remote `scp -f`. It sends a 0 byte to start; each file arrives as
	 * "C<mode> <size> <name>\n", answered with 0, then exactly size bytes, a status byte, and
	 * another 0. The loop ends when the next byte is not 'C'. Every file is written to the same
	 * local path.
	 */
	public String alt_sftp_download(Session session, final String pwd, final String filename, final String destination) {
		final String rto = pwd + "/" + filename;
		final String lfile = destination;
		final String command = "scp -f " + shellQuote(rto);
		Channel channel=null;
		String ErrorMessage=null;
		OutputStream out=null;
		InputStream in=null;
		FileOutputStream fos = null;
		try {
			channel = session.openChannel("exec");
			client.addLogLine("SCP", "Command: " + command);
			((ChannelExec) channel).setCommand(command);

			// get I/O streams for remote scp
			out = channel.getOutputStream();
			in = channel.getInputStream();

			channel.connect();

			final byte[] buf = new byte[1024];

			// send '\0'
			buf[0] = 0;
			out.write(buf, 0, 1);
			out.flush();

			while (true) {
				final int c = checkAck(in);
				if (c != 'C')
					break;

				// read '0644 '
				in.read(buf, 0, 5);

				long filesize = 0L;
				while (true) {
					if (in.read(buf, 0, 1) < 0)
					// error
					{
						break;
					}
					if (buf[0] == ' ')
						break;
					// Decimal digits accumulate until the space, e.g. "1536 " gives 1, 15, 153,
					// 1536.
					filesize = filesize * 10L + buf[0] - '0';
				}

				String file = null;
				// The remote name is only logged; the data always goes to lfile.
				for (int i = 0;; i++) {
					in.read(buf, i, 1);
					if (buf[i] == (byte) 0x0a) {
						file = new String(buf, 0, i);
						break;
					}
				}

				client.addLogLine("SCP", "filesize=" + filesize + ", file=" + file);

				// send '\0'
				buf[0] = 0;
				out.write(buf, 0, 1);
				out.flush();

				// read a content of lfile
				int foo;
				fos = new FileOutputStream(lfile);
				int total = 0;
				while (true) {
					// Never asks for more than the remaining size, so the trailing status byte is
					// not written into the file; 1536 bytes are read as 1024 then 512.
					if (buf.length < filesize)
						foo = buf.length;
					else
						foo = (int) filesize;
					foo = in.read(buf, 0, foo);
					if (foo < 0)
					// error
					{
						break;
					}
					fos.write(buf, 0, foo);
					filesize -= foo;
					total += foo;
					if (filesize == 0L)
						break;
				}
				fos.close();
				fos = null;
				client.addLogLine("SCP", lfile);
				client.addLogLine("SCP", "" + total);
				if (checkAck(in) != 0)

				{
					channel.disconnect();
					return "false";
				}
				// send '\0'
				buf[0] = 0;
				out.write(buf, 0, 1);
				out.flush();
			}

			channel.disconnect();
			client.addLogLine("SCP", "Finished Downloading");
			ErrorMessage="true";

		} catch (final Exception e) {
			client.addLogLine("ERROR", "Unexpected exception during scp: " + e.getMessage());
			if (fos != null) {
				try {
					fos.close();
				} catch (final Exception e2) {
				}
			}
			ErrorMessage=""+e;

		}
		if (channel != null) channel.disconnect();
		return (ErrorMessage);
	}
	/**
	 * Acts as the scp source for a remote `scp -t rto`: it waits for the first 0 byte, sends the
	 * "C0644" header, waits for an ack, streams the file, sends 0 and waits for a final ack. A
	 * nonzero ack at any step gives "false".
	 */
	public String alt_sftp_upload(Session session, final String pwd, final String filename, final String source) {
		String ErrorMessage=null;
		final String rto = pwd + "/" + filename;
		final String lfile = source;

		String command = "scp ";

		File _lfile;
		Channel channel=null;
		FileInputStream fis = null;
		OutputStream out=null;
		InputStream in=null;
		try {
			command += ("-t " + shellQuote(rto));
			channel = session.openChannel("exec");
			client.addLogLine("SCP", "Command: " + command);
			((ChannelExec) channel).setCommand(command);

			// get I/O streams for remote scp
			out = channel.getOutputStream();
			in = channel.getInputStream();

			channel.connect();

			if (checkAck(in) != 0)

			{
				ErrorMessage= "false";
			} else {
				_lfile = new File(lfile);

				// send "C0644 filesize filename", where filename should not include '/'
				final long filesize = _lfile.length();
				// For "/tmp/a.txt" of 1536 bytes, the header is "C0644 1536 a.txt\n".
				command = "C0644 " + filesize + " ";
				final int slashindex = lfile.lastIndexOf('/');
				if (slashindex > 0) {
					command += lfile.substring(slashindex + 1);
				} else
					command += lfile;
				command += "\n";
				client.addLogLine("SCP", "Command: " + command);
				// getBytes uses the platform default charset for the header.
				out.write(command.getBytes());
				out.flush();
				if (checkAck(in) != 0)

				{
					ErrorMessage="false";
				} else {

					// send a content of lfile
					fis = new FileInputStream(lfile);
					final byte[] buf = new byte[1024];
					int len = 0;
					int total = 0;
					while ((len = fis.read(buf, 0, buf.length)) > 0) {
						out.write(buf, 0, len);
						total += len;
					}
					fis.close();
					fis = null;
					client.addLogLine("SCP", rto);
					client.addLogLine("SCP", "" + total);
					// send '\0'
					buf[0] = 0;
					out.write(buf, 0, 1);
					out.flush();
					if (checkAck(in) != 0)

					{
						ErrorMessage="false";
					} else {

						out.close();

						channel.disconnect();

						client.addLogLine("SCP", "Finished Uploading");
						ErrorMessage="true";
					}
				}
			}

		} catch (final Exception e) {
			client.addLogLine("ERROR", "Unexpected exception during scp: " + e.getMessage());
			if (fis != null) {
				try {
					fis.close();
				} catch (final Exception ee) {

				}
			}
			ErrorMessage=""+e;
		}
		if (channel != null) channel.disconnect();
		return (ErrorMessage);
	}
	/**
	 * Closes the quote, adds an escaped quote, and reopens the quote, so a'b becomes 'a'\''b' and
	 * the remote shell sees one word.
	 */
	private static String shellQuote(final String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
	/**
	 * Returns the status byte itself so callers can tell 0, a 'C' header, or -1 at end of stream
	 * apart; for 1 or 2 it first reads the message up to the newline into the log.
	 */
	private int checkAck(InputStream in) throws IOException {
		int b = in.read();
		// b may be 0 for success,
		// 1 for error,
		// 2 for fatal error,
		// -1
		if (b != 0 && b != -1)
			if (b == 1 || b == 2) {
				final StringBuffer sb = new StringBuffer();
				int c;
				do {
					c = in.read();
					sb.append((char) c);
				} while (c != '\n');
				if (b == 1)
					// error
					{
						client.addLogLine("ERROR", sb.toString());
					}
				if (b == 2)
					// fatal error
					{
						client.addLogLine("ERROR", sb.toString());
					}
			}
		return b;
	}
	/**
	 * JSch calls init once with the total size, count for each chunk, and end at the end. Only the
	 * start and end are logged, with the highest percentage reached; for example, max 2000 with
	 * chunks of 500 and 500 ends at 50%.
	 */
	public class progressMonitor implements SftpProgressMonitor {
		private long max = 0;

		private long count = 0;

		private long percent = 0;

		private String tag = "";

		public progressMonitor(String tag) {
			this.tag = tag;
		}

		@Override
		public void init(final int op, final String src, final String dest, final long max) {
			this.max = max;
			client.addLogLine(tag, "starting: " + max);
		}

		@Override
		public boolean count(final long c) {
			count += c;
			// Percent only ever rises, and the integer division truncates, so 1999 of 2000 bytes
			// shows 99.
			if (percent < count * 100 / max)
				percent = count * 100 / max;
			return true;
		}

		@Override
		public void end() {
			client.addLogLine(tag, "finished: " + percent + "% " + max + " / " + count);
		}
	}

}
