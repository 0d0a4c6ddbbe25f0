/*
 * Downloads an APK from a URL and resumes interrupted downloads. The first startDownloadApp call
 * fixes the directory and a file name derived from the URL's md5, and loads totalSize and
 * finishedSize from a ".cfg" sidecar file. A background thread then requests the remaining bytes
 * with a Range header and checks any existing APK and the sidecar against the response length. It
 * streams into a ".tmp" file, rewriting the sidecar after every chunk, and renames the tmp file to
 * the final name. Progress, error and completion reach the listener through mHandler; on
 * completion the sidecar is deleted and, if openInstaller is set, installation starts. Failed
 * attempts go through reDownload, which draws on one budget of three retries.
 */
package com.lannonor.kandian.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * App更新下载工具类
 */
public class AppUpdateDownloadUtils {

	private static final String CFG = ".cfg";
	private static final String TMP = ".tmp";

	private String savePath;
	/**
	 * Full file length in bytes; negative when the server reports no content length.
	 */
	private long totalSize = 0;
	/**
	 * Bytes already stored in the tmp file, used both as the Range start and as the seek offset.
	 */
	private long finishedSize = 0;
	private String fileName;
	/**
	 * Retries left for reDownload; decremented on each retry and not restored in the shown code.
	 */
	private int continueCount = 3;
	private String downloadurl;
	public Context mContext;
	/**
	 * Set after the first start so retries reuse the file name and the in-memory counters instead
	 * of rereading the sidecar.
	 */
	private boolean init;
	private UpdateDownloadListener downloadListener;

	private boolean openInstaller = true;

	public boolean isOpenInstaller() {
		return openInstaller;
	}

	public void setOpenInstaller(boolean openInstaller) {
		this.openInstaller = openInstaller;
	}

	public AppUpdateDownloadUtils(Context mContext) {
		this.mContext = mContext;
	}

	public void setDownloadurl(String downloadurl) {
		this.downloadurl = downloadurl;
	}

	/**
	 * 设置下载响应
	 */
	public void setUpdateDownloadListener(UpdateDownloadListener listener) {
		this.downloadListener = listener;
	}

	/**
	 * 按低位在前写入一个long
	 */
	static void writeLong(OutputStream out, long v) throws IOException {
		// Eight bytes, low byte first; e.g. v=0x0102 writes 02, 01, then six zero bytes.
		out.write((byte) (v >>> 0));
		out.write((byte) (v >>> 8));
		out.write((byte) (v >>> 16));
		out.write((byte) (v >>> 24));
		out.write((byte) (v >>> 32));
		out.write((byte) (v >>> 40));
		out.write((byte) (v >>> 48));
		out.write((byte) (v >>> 56));
	}

	static long readLong(InputStream in) throws IOException {
		// Reverses writeLong, placing the first byte read in the lowest position.
		return (0xffL & (long) read(in)) << 0 | (0xffL & (long) read(in)) << 8
				| (0xffL & (long) read(in)) << 16
				| (0xffL & (long) read(in)) << 24
				| (0xffL & (long) read(in)) << 32
				| (0xffL & (long) read(in)) << 40
				| (0xffL & (long) read(in)) << 48
				| (0xffL & (long) read(in)) << 56;
	}

	/**
	 * A short stream raises EOFException instead of returning -1, so a truncated sidecar aborts
	 * readConfig.
	 */
	private static int read(InputStream in) throws IOException {
		int rc = in.read();
		if (rc == -1)
			throw new EOFException();
		return rc;
	}

	/**
	 * 主线程Handler，分发下载进度、异常和完成回调
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// obj is an Integer percentage.
				case 4: {// 下载状态
					DLog.i("download process", msg.obj + "%");
					if (downloadListener != null) {
						downloadListener.progress((Integer) msg.obj);
					}
				}
				break;
				case 3: {// 下载异常
					if (downloadListener != null) {
						downloadListener.onError();
					}
				}
				break;
				// obj is the absolute path of the finished APK.
				case 5: {// 下载完毕
					if (downloadListener != null) {
						downloadListener.onDownloaded();
					}
					// Removing the sidecar stops a later start from resuming a finished download.
					File file = new File(savePath, fileName + CFG);
					if (file.exists()) {
						file.delete();
					}
					if (openInstaller) {
						PackageUtils.installApp(mContext, (String) msg.obj);
					}
				}
				break;
				default:
					break;
			}
		}
	};

	/**
	 * Without a sidecar both counters stay as they are, 0 on a fresh object. If only the first
	 * long can be read, totalSize is set and finishedSize is left unchanged.
	 */
	private void readConfig() {
		File configFile = new File(savePath, fileName + CFG);
		if (!configFile.exists()) {
			return;
		}
		if (configFile.isFile()) {
			FileInputStream is = null;
			try {
				is = new FileInputStream(configFile);
				totalSize = readLong(is);
				finishedSize = readLong(is);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void writeConfig() {

		File configFile = new File(savePath, fileName + CFG);
		FileOutputStream os = null;
		try {
			// Overwrites the sidecar with exactly 16 bytes: totalSize, then finishedSize.
			os = new FileOutputStream(configFile);
			writeLong(os, totalSize);
			writeLong(os, finishedSize);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 开始下载，支持断点续传
	public void startDownloadApp() {
		if (!init) {
			savePath = Constants.DOWNLOAD_PATH;
			File path = new File(savePath);
			if (!path.exists()) {
				path.mkdirs();
			}
			// The name depends only on the URL, so a later run finds the same tmp and cfg files.
			fileName = HASH.md5sum(downloadurl) + ".apk";
			readConfig();
			init = true;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection urlCon = getHttpURLConnection();
				boolean redown = false;
				// check response code(whether could support pause download)
				if (urlCon != null) {
					int responseCode = 0;
					try {
						responseCode = urlCon.getResponseCode();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// 2xx and 3xx are accepted. If getResponseCode throws, responseCode stays 0,
					// which takes the retry branch.
					if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
						int contentLength = urlCon.getContentLength();
						File newApkFile = new File(savePath, fileName);
						File tmpFile = new File(savePath, fileName + TMP);
						if (newApkFile.exists()) {// apk exists
							// The existing APK counts as complete only when its length matches
							// this response's content length.
							if (newApkFile.length() == contentLength) {// good
																		// apk
									urlCon.disconnect();
									Message msg = new Message();
									msg.what = 5;
									msg.obj = newApkFile.getAbsolutePath();
									mHandler.sendMessage(msg);
									return;
							} else {// apk is damaged
								newApkFile.delete();
								if (tmpFile.exists()) {// tmp also
													// exist,is same damaged
									tmpFile.delete();
								}
								urlCon.disconnect();
								totalSize = finishedSize = 0;
								writeConfig();
								redown = true;// redownload
							}
						} else {// apk not exist, check tmp exist
							if (finishedSize != 0 && totalSize != 0) {
								// A resumed response must cover the rest of the file; e.g.
								// totalSize=1000 and finishedSize=400 expect 600, and any other
								// length discards progress and restarts.
								if (contentLength + finishedSize != totalSize) {// confilct
									totalSize = finishedSize = 0;
									writeConfig();
									if (tmpFile.exists()) {// some error had
															// occured.
										tmpFile.delete();
									}
									urlCon.disconnect();
									redown = true;// redownload
								}
							} else {
								// Fresh download: the response length becomes the total, -1 when
								// the server sends none.
								totalSize = contentLength;
							}
						}
						if (!redown) {
							InputStream is = null;
							try {
								is = urlCon.getInputStream();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							if (is == null) {
								urlCon.disconnect();
								reDownload();
								return;
							}
							RandomAccessFile raf = null;
							try {
								raf = new RandomAccessFile(tmpFile, "rw");
							} catch (FileNotFoundException e1) {
								e1.printStackTrace();
							}
							if (raf == null) {
								try {
									is.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								urlCon.disconnect();
								mHandler.sendEmptyMessage(3);
								return;
							}
							long rafLen = 0;
							try {
								rafLen = raf.length();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							// The sidecar claims more bytes than the tmp file holds (e.g. the tmp
							// file was deleted), so the download restarts from zero.
							if (finishedSize > rafLen) {// maybe file had be
														// deleted
								totalSize = finishedSize = 0;
								writeConfig();
								try {
									is.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								urlCon.disconnect();
								try {
									raf.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								if (tmpFile.exists()) {// some error had
														// occured.
									tmpFile.delete();
								}
								reDownload();
								return;
							}
							if (finishedSize == 0) {// to notify download begin
								Message msg = new Message();
								msg.obj = 0;
								msg.what = 4;
								mHandler.sendMessage(msg);
							}

							byte[] b = new byte[8192];
							int l;
							try {
								// Seeking to finishedSize appends the new bytes after the part
								// already saved.
								raf.seek(finishedSize);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							long lastProgress = 0;
							boolean readFailed = false;
							try {
								while ((l = is.read(b)) != -1) {
									raf.write(b, 0, l);
									finishedSize += l;
									// Writing after each chunk keeps the sidecar in step with the
									// bytes actually written, so a later resume starts at the
									// right offset.
									writeConfig();
									int progress = (int) (finishedSize * 100 / totalSize);
									// Progress is posted only after a jump of more than one point;
									// e.g. after 10, the next message goes out at 12.
									if (progress - 1 > lastProgress) {
										lastProgress = progress;
										Message msg = new Message();
										msg.obj = progress;
										msg.what = 4;
										mHandler.sendMessage(msg);
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
								readFailed = true;
							} finally {
								try {
									is.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								try {
									raf.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// Success needs an uninterrupted read and either every expected byte
							// or an unknown total length.
							if (!readFailed && (finishedSize == totalSize
									|| totalSize < 0)) {// check
								if (tmpFile.renameTo(new File(savePath,
										fileName))) {
									Message msg = new Message();
									msg.what = 5;
									msg.obj = new File(savePath, fileName)
											.getAbsolutePath();
									mHandler.sendMessage(msg);
								} else {
									mHandler.sendEmptyMessage(3);
								}
							} else {
								mHandler.sendEmptyMessage(3);
							}
							urlCon.disconnect();
						} else {
							reDownload();
						}
					} else {
						urlCon.disconnect();
						// 416 means the Range start lies beyond the file; clearing the sidecar and
						// counters makes the retry request the whole file.
						if (responseCode == 416) {// requested range not satisfiable
							File file = new File(savePath, fileName + CFG);
							if (file.exists()) {
								file.delete();// delete cfg
							}
							totalSize = 0;
							finishedSize = 0;
						}
						reDownload();
					}
				} else {// connection could not be opened
					// getHttpURLConnection returned null because opening the connection failed.
					reDownload();
				}
			}
		}).start();
	}

	/**
	 * Runs on the download thread: waits 500 ms, then starts a new download thread, or reports an
	 * error once the retries are used up.
	 */
	private void reDownload() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (continueCount > 0) {
			continueCount--;
			startDownloadApp();
		} else {
			mHandler.sendEmptyMessage(3);
		}
	}

	/**
	 * get the HttpURLConnection for the download url, resuming from finishedSize
	 **/
	private HttpURLConnection getHttpURLConnection() {

		HttpURLConnection urlCon = null;
		try {
			URL url = new URL(downloadurl);
			urlCon = (HttpURLConnection) url.openConnection();
			urlCon.setConnectTimeout(5000);
			urlCon.setRequestMethod("GET");
			urlCon.setDoInput(true);
			urlCon.setInstanceFollowRedirects(true);
			// A Range header is sent only when resuming, so a fresh download asks for the whole
			// file.
			if (finishedSize > 0) {
				urlCon.setRequestProperty("RANGE", "bytes=" + finishedSize + "-");
			}
			urlCon.setRequestProperty("User-Agent", "AnyDownloader");
			// Reads time out after 30 seconds and connecting after 5 seconds; either failure
			// surfaces as an IOException in the download thread.
			urlCon.setReadTimeout(30 * 1000);
			urlCon.setUseCaches(false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return urlCon;
	}

	public interface UpdateDownloadListener {
		void onDownloaded();

		void onError();

		void progress(int progress);
	}
}
