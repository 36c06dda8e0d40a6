/*
 * Singleton client that sends one HTTP request per endpoint and turns the JSON reply into a
 * DataResult. Each implemented method wraps the request in an anonymous HttpRetryTask: doWork
 * opens a GET or POST connection from the shared HttpConnectionFactory, reads the body, gunzipping
 * when the server says gzip, parses the JSON and fills netStatus, msgNo, data and message.
 * isSuccess accepts only msgNo 1, and reslease closes the stream and connection after every
 * attempt. The network methods are synchronized on the singleton, so requests from different
 * threads run one after another, retries and pauses included.
 */
package com.android.obar.http;

import android.content.Context;
import android.util.Log;

import com.android.obar.bean.DataResult;
import com.android.obar.bean.FriendItem;
import com.android.obar.bean.GiftItem;
import com.android.obar.bean.NearItem;
import com.android.obar.bean.SelectItem;
import com.android.obar.http.parser.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与服务器交互
 */
public class HttpServerAgentImpl implements HttpServerAgent {
	
	private static final String TAG = "HttpImageAgentImpl";

	/**
	 * Value of the reply's "result" field that means success; every isSuccess below compares msgNo
	 * with it, and any other value leads to another attempt up to the retry limit.
	 */
	public static final int MSG_SUCCESS_CODE = 1;

	/**
	 * Creates every GET and POST connection used by the tasks; built once in the private
	 * constructor and shared by all requests.
	 */
	private HttpConnectionFactory mHttpConnectionFactory;

	/**
	 * 单例
	 */
	private static HttpServerAgent instance; // 定义单例。
	/**
	 * Guards creation of the single instance in getInstance; static, so it exists before any
	 * instance does.
	 */
	private static Lock LOCK = new ReentrantLock();

	/**
	 * 获取对象的方法
	 * 
	 * @return
	 */
	public static HttpServerAgent getInstance() {
		// Double-checked creation: the outer check skips the lock once the instance exists, and
		// the inner check stops two threads that both passed the outer check from each building an
		// object.
		if (instance == null) {
			try {
				LOCK.lock();
				if (instance == null) {
					instance = new HttpServerAgentImpl();
				}
			} finally {
				LOCK.unlock();
			}
		}
		return instance;
	}

	/**
	 * Private, so instances come only from getInstance.
	 */
	private HttpServerAgentImpl() {
		mHttpConnectionFactory = new HttpConnectionFactory();
	}

	/**
	 * Fetches a yes/no flag with GET; on a non-success reply the error text is read from the
	 * "message" field, while the other endpoints here read "msg".
	 */
	@Override
	public synchronized DataResult<Boolean> netBoolean(final String url, final int whoParse) {
		// A new task is built per call, so its conn and inputStream fields belong to this request
		// and its retries only.
		HttpRetryTask<String, DataResult<Boolean>> httpRetryTask = new HttpRetryTask<String, DataResult<Boolean>>() {

			// Fields rather than locals so reslease, which runs from the retry loop's finally
			// block, can close what the latest doWork opened.
			HttpURLConnection conn = null;
			InputStream inputStream = null;

			@Override
			public DataResult<Boolean> doWork(String... param) {
				DataResult<Boolean> result = new DataResult<Boolean>();
				try {

					conn = mHttpConnectionFactory.newGetHttpConnection(param[0]);
					// Reading a header makes the connection send the request and read the response
					// headers, so the status read next belongs to the same exchange.
					String contentEncoding = conn.getHeaderField("content-encoding");
					int status = conn.getResponseCode();
					// netStatus first holds the HTTP status; an exception thrown below replaces it
					// with a small code.
					result.setNetStatus(status);
					// Any status other than 200 leaves data, msgNo and message untouched here, so
					// callers must check netStatus to tell a server error apart.
					if (status == HttpURLConnection.HTTP_OK) {
						// Only an exact, lower-case "gzip" value selects decompression; any other
						// value, or a missing header, reads the body as sent.
						if ("gzip".equals(contentEncoding)) {
							inputStream = new GZIPInputStream(conn.getInputStream());
						} else {
							inputStream = conn.getInputStream();
						}
						// The whole body is read into memory and decoded with the platform default
						// charset.
						String inputContent = new String(readInputStream(inputStream));
						JSONObject json = new JSONObject(inputContent);
						// parseCode copies the reply's "result" into msgNo, using 0 when it is
						// missing; e.g. {"result":1,...} gives 1 and success,
						// {"result":0,"message":"..."} gives 0 and stores that message.
						status = parseCode(json);
						result.setMsgNo(status);
						if (MSG_SUCCESS_CODE == status) {
							result.setDataResult(JSONParser.getBooleanSwitch(json, JSONParser.PARSER_BOOLEAN_USUAL_TYPE));
						} else {
							result.setMessage(json.getString("message"));
						}
					}
				} catch (IOException e) {
					// Codes replacing the HTTP status: 2 for an I/O failure, 3 for a
					// TimeoutException, 0 for anything else, JSON errors included; a JSON error
					// after msgNo was set keeps that msgNo.
					result.setNetStatus(2);
					e.printStackTrace();
				} catch (TimeoutException e) {
					result.setNetStatus(3);
					e.printStackTrace();
				} catch (Exception e) {
					result.setNetStatus(0);
					e.printStackTrace();
				}
				return result;
			}

			@Override
			public boolean isSuccess(DataResult<Boolean> result) {
				// An application-level failure such as result 0 also fails here, so the same
				// request is sent up to three times before that reply is returned.
				return result.getMsgNo() == MSG_SUCCESS_CODE;
			}

			@Override
			public void reslease() {
				// Stream first, then connection; both helpers accept null, so an attempt that
				// never got a stream is still released.
				releaseStream(inputStream);
				releaseConnection(conn);
			}
		};
		// Gives back the first result with msgNo 1, otherwise the result of the third attempt.
		return httpRetryTask.execute(url);
	}

    /**
     * Same flow as netBoolean, but the value comes from JSONParser.getIntegerSwitch with the
     * caller's whoParse selector and context, and failure text from "msg".
     */
    @Override
    public synchronized DataResult<Integer> netInteger(final String url, final int whoParse, final Context context) {
        HttpRetryTask<String, DataResult<Integer>> httpRetryTask = new HttpRetryTask<String, DataResult<Integer>>() {

            HttpURLConnection conn = null;
            InputStream inputStream = null;

            @Override
            public DataResult<Integer> doWork(String... param) {
                DataResult<Integer> result = new DataResult<Integer>();
                try {
                    conn = mHttpConnectionFactory.newGetHttpConnection(param[0]);
                    String contentEncoding = conn.getHeaderField("content-encoding");
                    int status = conn.getResponseCode();
                    result.setNetStatus(status);
                    if (status == HttpURLConnection.HTTP_OK) {
                        if ("gzip".equals(contentEncoding)) {
                            inputStream = new GZIPInputStream(conn.getInputStream());
                        } else {
                            inputStream = conn.getInputStream();
                        }
                        String inputContent = new String(readInputStream(inputStream));
                        JSONObject json = new JSONObject(inputContent);
                        status = parseCode(json);
                        result.setMsgNo(status);
                        if (MSG_SUCCESS_CODE == status) {
                            result.setDataResult(JSONParser.getIntegerSwitch(json,whoParse,context));
                        } else {
                            result.setMessage(json.getString("msg"));
                        }
                    }
                } catch (IOException e) {
                    result.setNetStatus(2);
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    result.setNetStatus(3);
                    e.printStackTrace();
                } catch (Exception e) {
                    result.setNetStatus(0);
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public boolean isSuccess(DataResult<Integer> result) {
                return result.getMsgNo() == MSG_SUCCESS_CODE;
            }

            @Override
            public void reslease() {
                releaseStream(inputStream);
                releaseConnection(conn);
            }
        };
        return httpRetryTask.execute(url);
    }

	/**
	 * Accepts two reply shapes: a bare JSON array of nearby users, or an object with "result" and
	 * a "msg" that is either an array or a single object.
	 */
	@Override
	public synchronized DataResult<List<NearItem>> netFindFriendList(final String url) {
		HttpRetryTask<String, DataResult<List<NearItem>>> httpRetryTask = new HttpRetryTask<String, DataResult<List<NearItem>>>() {

			HttpURLConnection conn = null;
			InputStream inputStream = null;

			@Override
			public DataResult<List<NearItem>> doWork(String... param) {
				DataResult<List<NearItem>> result = new DataResult<List<NearItem>>();
				try {
					conn = mHttpConnectionFactory.newGetHttpConnection(param[0]);
					String contentEncoding = conn.getHeaderField("content-encoding");
					int status = conn.getResponseCode();
					result.setNetStatus(status);
					if (status == HttpURLConnection.HTTP_OK) {
						if ("gzip".equals(contentEncoding)) {
							inputStream = new GZIPInputStream(conn.getInputStream());
						} else {
							inputStream = conn.getInputStream();
						}
						String inputContent = new String(readInputStream(inputStream));
                        // Parsed as an array first; any exception in this block, from building the
                        // array or from getFindFriendList, falls back to parsing the same text as
                        // an object.
                        try {
                            JSONArray json = new JSONArray(inputContent);
                            // For a parsed array this always yields MSG_SUCCESS_CODE because
                            // length is never negative, so even [] succeeds with whatever
                            // getFindFriendList returns for it.
                            status = json != null && json.length() >= 0 ? MSG_SUCCESS_CODE : 0;
                            result.setMsgNo(status);
                            if(MSG_SUCCESS_CODE == result.getMsgNo()) {
                                result.setDataResult(JSONParser.getFindFriendList(json));
                            } else {
                                result.setMessage("无法获取附近好友");
                            }
                        } catch(Exception e) {
                            // 返回内容不是数组时按对象解析
                            JSONObject jsonObject = new JSONObject(inputContent);
                            // In the object shape 0 means success, the reverse of the endpoints
                            // that use parseCode, so msgNo is set to MSG_SUCCESS_CODE for
                            // isSuccess to accept it.
                            if(jsonObject.getInt("result") == 0) {
                                try {
                                    result.setMsgNo(MSG_SUCCESS_CODE);
                                    // A "msg" array goes through getFindFriendByLike; when "msg"
                                    // is an object, getJSONArray throws and the JSONException
                                    // branch parses it with getFindReCommend, keeping the msgNo
                                    // already set.
                                    result.setDataResult(JSONParser.getFindFriendByLike(jsonObject.getJSONArray("msg")));
                                } catch(JSONException jsonException) {
                                    result.setDataResult(JSONParser.getFindReCommend(jsonObject.getJSONObject("msg")));
                                }
                            } else {
                                // Only the message is set here; msgNo keeps DataResult's initial
                                // value.
                                result.setMessage("无法获取附近好友");
                            }
                        }
					}
				} catch (IOException e) {
					result.setNetStatus(2);
					e.printStackTrace();
				} catch (TimeoutException e) {
					result.setNetStatus(3);
					e.printStackTrace();
				} catch (Exception e) {
					result.setNetStatus(0);
					e.printStackTrace();
				}
				return result;
			}

			@Override
			public boolean isSuccess(DataResult<List<NearItem>> result) {
				return result.getMsgNo() == MSG_SUCCESS_CODE;
			}

			@Override
			public void reslease() {
				releaseStream(inputStream);
				releaseConnection(conn);
			}
		};
		return httpRetryTask.execute(url);
	}

    @Override
    public DataResult<List<FriendItem>> netMyFriendList(String url) {
        return null;
    }

    @Override
    public DataResult<List<String>> netStringList(String url) {
        return null;
    }

    @Override
    public DataResult<Map<String, String>> netMap(String url) {
        return null;
    }

    /**
     * Same flow as netInteger, taking the list from the "msg" array on success and the same "msg"
     * key as error text on failure.
     */
    @Override
    public synchronized DataResult<List<SelectItem>> netProfessionList(final String url) {
        HttpRetryTask<String,DataResult<List<SelectItem>>>httpRetryTask= new HttpRetryTask<String, DataResult<List<SelectItem>>>() {

            HttpURLConnection conn = null;
            InputStream inputStream = null;

            @Override
            public DataResult<List<SelectItem>> doWork(String... param) {
                DataResult<List<SelectItem>> result=new DataResult<List<SelectItem>>();
                try {
                    JSONArray array;
                    JSONObject json;
                    conn=mHttpConnectionFactory.newGetHttpConnection(param[0]);
                    String contentEncoding=conn.getHeaderField("content-encoding");
                    int status = conn.getResponseCode();
                    result.setNetStatus(status);
                    if(status==HttpURLConnection.HTTP_OK){
                        if("gzip".equals(contentEncoding)){
                            inputStream=new GZIPInputStream(conn.getInputStream());
                        }else{
                            inputStream=conn.getInputStream();
                        }
                        String inputContent=new String(readInputStream(inputStream));
                        json=new JSONObject(inputContent);
                        status=parseCode(json);
                        result.setMsgNo(status);
                        if(MSG_SUCCESS_CODE==status){
                            // getJSONArray throws when "msg" is missing or not an array; that
                            // attempt ends with netStatus 0 but msgNo already 1, so isSuccess
                            // accepts it with no data and no retry follows.
                            array=json.getJSONArray("msg");
                            result.setDataResult(JSONParser.getProfessionList(array));
                        }else{
                            result.setMessage(json.getString("msg"));
                        }

                    }
                } catch (IOException e) {
                    result.setNetStatus(2);
                    e.printStackTrace();
                } catch (TimeoutException e){
                    result.setNetStatus(3);
                    e.printStackTrace();
                } catch (Exception e){
                    result.setNetStatus(0);
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public boolean isSuccess(DataResult<List<SelectItem>> result) {
                return result.getMsgNo()==MSG_SUCCESS_CODE;
            }

            @Override
            public void reslease() {
                releaseStream(inputStream);
                releaseConnection(conn);
            }
        };

        return httpRetryTask.execute(url);

    }

    /**
     * Same shape as netProfessionList, turning the "msg" array into gift items with
     * JSONParser.getGiftList.
     */
    @Override
    public synchronized DataResult<List<GiftItem>> netGetGiftList(final String url) {
        HttpRetryTask<String,DataResult<List<GiftItem>>>httpRetryTask = new HttpRetryTask<String,DataResult<List<GiftItem>>>(){
            HttpURLConnection conn=null;
            InputStream inputStream=null;

            @Override
            public DataResult<List<GiftItem>> doWork(String... param) {
                DataResult<List<GiftItem>> result =new DataResult<List<GiftItem>>();
                try{
                    conn=mHttpConnectionFactory.newGetHttpConnection(param[0]);
                    String contentEncoding = conn.getHeaderField("content-encoding");
                    int status = conn.getResponseCode();
                    result.setNetStatus(status);
                    if(status==HttpURLConnection.HTTP_OK){
                        if("gzip".equals(contentEncoding)){
                            inputStream=new GZIPInputStream(conn.getInputStream());
                        }else{
                            inputStream=conn.getInputStream();
                        }
                        String inputContent=new String(readInputStream(inputStream));
                        JSONObject json=new JSONObject(inputContent);
                        status=parseCode(json);
                        result.setMsgNo(status);
                        if(MSG_SUCCESS_CODE==result.getMsgNo()){
                            JSONArray array=json.getJSONArray("msg");
                            result.setDataResult(JSONParser.getGiftList(array));
                        }else{
                            result.setMessage(json.getString("msg"));
                        }
                    }
                }catch (IOException e){
                    result.setNetStatus(2);
                    e.printStackTrace();
                }catch (TimeoutException e){
                    result.setNetStatus(3);
                    e.printStackTrace();
                }catch (Exception e){
                    result.setNetStatus(0);
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public boolean isSuccess(DataResult<List<GiftItem>> result) {
                return result.getMsgNo() == MSG_SUCCESS_CODE;
            }

            @Override
            public void reslease() {
                releaseStream(inputStream);
                releaseConnection(conn);
            }
        } ;
        return httpRetryTask.execute(url);
    }

    /**
     * A missing or non-integer "result" is logged and reported as 0, which every isSuccess here
     * treats as failure.
     */
    private int parseCode(JSONObject response) {
        int status = 0;
        try {
            status = response.getInt("result");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

	/**
	 * 释放连接
	 * 
	 * @param conn
	 */
	private void releaseConnection(HttpURLConnection conn) {
		// Accepts null so reslease can run after an attempt that failed before a connection
		// existed; errors from disconnect are only logged.
		if (conn != null) {
			try {
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 释放stream
	 * 
	 * @param stream
	 */
	private void releaseStream(InputStream stream) {
		// Accepts null for attempts that never opened a body stream; close errors are only logged.
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 释放stream
	 * 
	 * @param stream
	 */
	private void releaseStream(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 读入流信息
	 * 
	 * @param inputStream
	 * @return
	 * @throws Exception
	 */
	public static byte[] readInputStream(InputStream inputStream) throws Exception {
		// Copies the stream in 1 KB chunks until read returns -1, then closes it, so callers get
		// the whole body at once; reslease later calls close on the same stream again.
		byte[] buffer = new byte[1024];
		int len = 0;
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		while ((len = inputStream.read(buffer)) != -1) {
			outSteam.write(buffer, 0, len);
		}
		outSteam.close();
		inputStream.close();
		return outSteam.toByteArray();
	}

    /**
     * Same flow as netInteger, but over a POST connection from newPostHttpConnection.
     */
    @Override
    public synchronized DataResult<Integer> netUserInfo(final String url, final int whoParse, final Context context) {
        HttpRetryTask<String, DataResult<Integer>> httpRetryTask = new HttpRetryTask<String, DataResult<Integer>>() {

            HttpURLConnection conn = null;
            InputStream inputStream = null;

            @Override
            public DataResult<Integer> doWork(String... param) {
                DataResult<Integer> result = new DataResult<Integer>();
                try {
                    conn = mHttpConnectionFactory.newPostHttpConnection(param[0]);
                    String contentEncoding = conn.getHeaderField("content-encoding");
                    int status = conn.getResponseCode();
                    result.setNetStatus(status);
                    if (status == HttpURLConnection.HTTP_OK) {
                        if ("gzip".equals(contentEncoding)) {
                            inputStream = new GZIPInputStream(conn.getInputStream());
                        } else {
                            inputStream = conn.getInputStream();
                        }
                        String inputContent = new String(readInputStream(inputStream));
                        JSONObject json = new JSONObject(inputContent);
                        status = parseCode(json);
                        result.setMsgNo(status);
                        if (MSG_SUCCESS_CODE == status) {
                            result.setDataResult(JSONParser.getIntegerSwitch(json,whoParse,context));
                        } else {
                            result.setMessage(json.getString("msg"));
                        }
                    }
                } catch (IOException e) {
                    result.setNetStatus(2);
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    result.setNetStatus(3);
                    e.printStackTrace();
                } catch (Exception e) {
                    result.setNetStatus(0);
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public boolean isSuccess(DataResult<Integer> result) {
                return result.getMsgNo() == MSG_SUCCESS_CODE;
            }

            @Override
            public void reslease() {
                releaseStream(inputStream);
                releaseConnection(conn);
            }
        };
        return httpRetryTask.execute(url);
    }

    /**
     * POST request whose result is only msgNo and, when result is 0, the "msg" error text; no data
     * value is stored, so callers read the outcome from msgNo.
     */
    @Override
    public synchronized DataResult<Integer> netResetPassword(final String url) {
        HttpRetryTask<String, DataResult<Integer>> httpRetryTask = new HttpRetryTask<String, DataResult<Integer>>() {

            HttpURLConnection conn = null;
            InputStream inputStream = null;

            @Override
            public DataResult<Integer> doWork(String... param) {
                DataResult<Integer> result = new DataResult<Integer>();
                try {

                    conn = mHttpConnectionFactory.newPostHttpConnection(param[0]);
                    String contentEncoding = conn.getHeaderField("content-encoding");
                    int status = conn.getResponseCode();
                    result.setNetStatus(status);
                    if (status == HttpURLConnection.HTTP_OK) {
                        if ("gzip".equals(contentEncoding)) {
                            inputStream = new GZIPInputStream(conn.getInputStream());
                        } else {
                            inputStream = conn.getInputStream();
                        }
                        String inputContent = new String(readInputStream(inputStream));
                        // Logs the full raw reply under the "passwordIntent" tag before it is
                        // parsed.
                        Log.i("passwordIntent",inputContent);
                        JSONObject json = new JSONObject(inputContent);
                        status = parseCode(json);
                        result.setMsgNo(status);
                        // A result other than 0 or 1 leaves the message unset and still fails
                        // isSuccess, so it is retried.
                        if(status==0) {
                                    result.setMessage(json.getString("msg"));
                            }
                    }
                } catch (IOException e) {
                    result.setNetStatus(2);
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    result.setNetStatus(3);
                    e.printStackTrace();
                } catch (Exception e) {
                    result.setNetStatus(0);
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public boolean isSuccess(DataResult<Integer> result) {
                return result.getMsgNo() == MSG_SUCCESS_CODE;
            }

            @Override
            public void reslease() {
                releaseStream(inputStream);
                releaseConnection(conn);
            }
        };
        return httpRetryTask.execute(url);
    }
}
