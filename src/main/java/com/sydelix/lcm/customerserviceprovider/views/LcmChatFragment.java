/*
 * Runs the customer-service chat screen: it loads pages of past messages, polls the server for new
 * ones every ten seconds while resumed, and sends text and image messages, showing each one before
 * the server confirms it. All messages live in one list, mMsgBeanList, kept oldest first. History
 * pages are inserted at its front, while polled and locally sent messages are added at its end.
 * The list adapter is handed that same list and is refreshed after each change. onViewCreated must
 * build the views before the adapter and listeners, and onResume and onPause start and stop the
 * polling timer as a pair.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.customerserviceprovider.CustomerServiceProvider;
import com.sydelix.lcm.customerserviceprovider.beans.ChatBean;
import com.sydelix.lcm.customerserviceprovider.compressor.Compressor;
import com.sydelix.lcm.customerserviceprovider.net.VolleyManager;
import com.sydelix.lcm.customerserviceprovider.ui.MessageListView;
import com.sydelix.lcm.customerserviceprovider.ui.MessageListViewAdapter;
import com.sydelix.lcm.customerserviceprovider.utils.DataUtils;
import com.sydelix.lcm.customerserviceprovider.utils.Res;
import com.sydelix.lcm.customerserviceprovider.utils.ScreenUtils;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The public static screen sizes and picUrlPrefix are written again each time a view is created
 * for any instance, so they hold the values from the most recent onViewCreated.
 */
@SuppressLint("ValidFragment")
public class LcmChatFragment extends LcmCustomeFragment {
    public static final int  SHOW_TIME_INTERVAL     = 600;                  // 相邻消息超过此间隔时显示时间戳
    private static final int IMAGE_REQUEST_CODE     = 111;
    private static final String TAG                 = "LcmChatFragment";
    private final long FETCH_PERIOD                 = 1000 * 10;            // 10s
    /**
     * The negative sign is what turns a /cs/list query into a history request, unlike fetchAfter,
     * which passes Integer.MAX_VALUE as the offset.
     */
    private final int  FETCH_NUMBER                 = -10;                  // 获取老消息数量
    public static  int screenWidth;
    public static  int screenHeight;
    public static  int imageMaxSize;
    public static  int imageMinSize;
    /**
     * Built in onViewCreated as domain + "/cs/picDownload?imageKey=", so it stays null until a
     * fragment with a domain argument has created its view.
     */
    public static  String picUrlPrefix;                            // 图片URL前缀

    private MessageListView mListView;
    private EditText contentEditText;
    private TextView sendTv;
    private ImageView sendImage;
    private Timer timer;

    /**
     * Holds the inflated root across onCreateView calls, so a recreated view reuses the same
     * widgets and the messages already on screen.
     */
    private volatile View self;
    private String domain;                                        // 用于请求的域名

    private MessageListViewAdapter mListAdapter;
    /**
     * Oldest message at index 0, newest at the end. The adapter holds this same instance, and
     * fetchBefore, fetchAfter and the send callbacks all change it before calling refreshData.
     */
    private List<ChatBean.ChatListBean> mMsgBeanList = new ArrayList<>();                      // 存放聊天消息的集合
    /**
     * Only the first non-empty history page scrolls to the bottom. Later pull-down pages leave the
     * scroll position alone, so the reader stays where they were.
     */
    private boolean isFirstLoad = true;
    /**
     * new Handler() binds to the looper of the thread that constructs the fragment. The timer and
     * scrollToBottom post through it.
     */
    private Handler mHandler = new Handler();


    /**
     * 静态工厂方法
     */
    public static LcmChatFragment newInstance(String domain){
        // The domain goes into the arguments bundle rather than a field, so it is still there when
        // the framework recreates the fragment. onViewCreated reads it back.
        LcmChatFragment fragment = new LcmChatFragment();
        Bundle args = new Bundle();
        args.putString("domain",domain);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only once per fragment instance. Later calls return the cached view.
        if (self == null) {
            self = inflater.inflate(Res.getLayout(getCurrentActivity(),"lcm_fragment_chat"), null);
        }
        // A view can have only one parent, and adding a view that still has one throws. Detaching
        // the cached root from its old container lets the framework attach it again.
        if (self.getParent() != null) {
            ViewGroup viewGroup = (ViewGroup) self.getParent();
            viewGroup.removeView(self);
        }
        return self;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments, domain and picUrlPrefix keep their previous values, which are null on
        // a fresh instance.
        if (getArguments() != null) {
            domain = getArguments().getString("domain");
            CSLog.d(TAG,"arguments domain:"+getArguments().getString("domain"));
            picUrlPrefix = domain + "/cs/picDownload?imageKey=";
        }
        getCurrentActivity().setTitle(Res.getString(getCurrentActivity(), "customer_service"));
        // Each call asks ScreenUtils afresh. The four values feed the static fields read elsewhere
        // in the package.
        screenWidth = ScreenUtils.getInstance(getCurrentActivity()).getScreenWidth();
        screenHeight = ScreenUtils.getInstance(getCurrentActivity()).getScreenHeight();
        imageMaxSize = ScreenUtils.getInstance(getCurrentActivity()).getMaxSize();
        imageMinSize = ScreenUtils.getInstance(getCurrentActivity()).getMinSize();
        // initView must come first because fetchBefore in initData uses mListView. initListener
        // must follow initAdapter because it registers on mListAdapter. The history response also
        // uses mListAdapter, so it must arrive after initAdapter has run. A view made again for
        // the same fragment keeps its messages, so the newest page is fetched only once.
        initView();
        if (mMsgBeanList.isEmpty()) initData();
        initAdapter();
        initListener();
    }

    /**
     * Registers three listeners. Pulling down requests the page before the oldest id, a resend tap
     * is dispatched by content type, and touching the list hides the keyboard.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {
        // mListView设置下拉监听器
        mListView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Index 0 is the oldest entry because history pages are inserted at the front, so
                // its id anchors the request for older messages. With an empty list there is no
                // anchor, so only the spinner is stopped.
                if (mMsgBeanList != null && mMsgBeanList.size() > 0) {
                    int position = mMsgBeanList.get(0).getId();     // 获取老消息的id
                    fetchBefore(position);
                } else {
                    CSLog.e(TAG, "no position.");
                    mListView.setRefresh(false);
                }
            }
        });

        // 消息重发 Listener
        mListAdapter.setResendMessageListener(new MessageListViewAdapter.ResendMessageListener() {
            @Override
            public void onResendMessage(ChatBean.ChatListBean msgBean) {
                // contentType 0 means text. Any other value, including 1 for images, takes the
                // image resend path.
                if (msgBean.getContentType() == 0) {
                    resendTextMessage(msgBean); // 重发文字类型
                } else {
                    resendImageMessage(msgBean); // 重发图片类型
                }
            }
        });

        mListView.getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideInputMethod();
                // Returning false leaves the event unconsumed, so the list still scrolls and
                // handles clicks after the keyboard is hidden.
                return false;
            }
        });
    }

    /**
     * Long.MAX_VALUE is above every id, so the request becomes
     * /cs/list?position=9223372036854775807&offset=-10 and returns the newest history page.
     */
    private void initData() {
        CSLog.d(TAG,"fetchBefore preExecute");
        this.fetchBefore(Long.MAX_VALUE);
        CSLog.d(TAG,"fetchBefore executed");
    }

    private void initView() {
        // getView() here returns the root that onCreateView gave back, which is why this can only
        // run from onViewCreated or later.
        mListView = (MessageListView) getView().findViewById(Res.getId(getCurrentActivity(),"chat_msg_list"));          // 消息列表
        contentEditText = (EditText) getView().findViewById(Res.getId(getCurrentActivity(),"content"));                 // 内容编辑框
        sendTv = (TextView) getView().findViewById(Res.getId(getCurrentActivity(),"send"));                             // 发送按钮
        sendImage = (ImageView) getView().findViewById(Res.getId(getCurrentActivity(),"send_image"));                   // 发送图片

        // 发送文字消息点击事件
        sendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = contentEditText.getText().toString();
                // trim() drops spaces, tabs and line breaks alike, so input made only of blanks or
                // empty lines is refused with the toast.
                if (TextUtils.isEmpty(content.trim())) {
                    // 输入内容为空格时给用户提示
                    Toast.makeText(getCurrentActivity(), Res.getString(getCurrentActivity(), "cs_msg_error_empty_content"), Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(content)) {
                    if (TextUtils.isEmpty(content.replaceAll("\\n", ""))) {
                        // 输入内容为空行时给用户提示
                        Toast.makeText(getCurrentActivity(), Res.getString(getCurrentActivity(), "cs_msg_error_empty_content"), Toast.LENGTH_SHORT).show();
                    } else {
                        // The text is sent as typed, with its own leading and trailing whitespace.
                        // The box is cleared only after the message has been added and its request
                        // started.
                        sendTextMessage(content);
                        contentEditText.setText("");
                    }
                } else {
                    Toast.makeText(getCurrentActivity(), Res.getString(getCurrentActivity(), "cs_msg_error_empty_content"), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // 发送图片消息点击事件
        sendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImagePicker();
            }
        });

    }

    /**
     * Shows the message at once with status 1, then starts the request. The callbacks later update
     * this same bean in place, so no second row is added.
     */
    private void sendTextMessage(String content) {
        ChatBean.ChatListBean msgBean = new ChatBean.ChatListBean();
        msgBean.setChatType(0);                                                 // 聊天记录
        msgBean.setContent(content);
        msgBean.setContentType(0);                                              // 内容类型：[0]普通文本；[1]图片
        msgBean.setStatus(1);                                                   // 正在发送
        msgBean.setTimeStamp(DataUtils.getCurrentTime());
        msgBean.setOfflineMessage(true);                                        // 标记本地编辑的消息
        msgBean.setShowTimeEnable(false);                                       // 此处默认不显示，刷新列表时,findShowTimeItem会根据条件更改ShowTimeEnable的值
        mMsgBeanList.add(msgBean);
        mListAdapter.refreshData(mMsgBeanList);                                 // 刷新Adapter,显示最新消息
        scrollToBottom();                                                       // 列表滑动到最底部
        // The bean object itself goes to the callbacks, which find it again in the list with
        // indexOf, that is, by the bean's equals.
        doSendTextMessage(content, msgBean);
    }

    /**
     * POSTs the JSON body {"content": txt} to domain + "/cs/ask". The reply goes to
     * onSendMessageSuccess and any error to onSendMessageError, and both receive the bean to
     * update.
     */
    private void doSendTextMessage(String txt, final ChatBean.ChatListBean msgBean) {
        CSLog.d(TAG, "doSendTextMessage txt= " + txt);
        String api = domain + "/cs/ask";                                        // 文字发送URL
        Map<String, Object> params = new HashMap<>();
        params.put("content", txt);                                             // 发送文字消息
        // JSONObject(Map) turns the single entry into a body such as {"content":"hello"}.
        JSONObject jsonParams = new JSONObject(params);

        VolleyManager.getInstance(getCurrentActivity()).onRunHttp(new LCMJsonObjectRequest(Request.Method.POST, api, jsonParams, new Response.Listener<JSONObject>() {
            @TargetApi (Build.VERSION_CODES.FROYO)
            @Override
            public void onResponse(JSONObject response) {
                onSendMessageSuccess(response.toString(), msgBean);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onSendMessageError(error.toString(), msgBean);
            }
        }));
    }

    /**
     * Only flags the row as failed (status 2) and redraws it. No retry happens here; a new attempt
     * comes only through the adapter's resend listener.
     */
    private void onSendMessageError(String error, ChatBean.ChatListBean msgBean) {
        CSLog.d(TAG, "onSendMessageError: error=" + error);
        mMsgBeanList.get(mMsgBeanList.indexOf(msgBean)).setStatus(2);           // 发送失败
        mListAdapter.refreshData(mMsgBeanList);
    }

    /**
     * Handles the reply for both text and image sends. It parses a ChatBean and copies the first
     * chatList entry's id, content and timestamp onto the local bean. If chatList is null or
     * empty, the row stays at status 1.
     */
    private void onSendMessageSuccess(String result, ChatBean.ChatListBean msgBean) {
        CSLog.d(TAG, "onSendMessageSuccess: result=" + result);
        ChatBean bean = new Gson().fromJson(result, ChatBean.class);
        if (bean.getChatList() != null && bean.getChatList().size() != 0) {
            ChatBean.ChatListBean chatBean = bean.getChatList().get(0);
            int index = mMsgBeanList.indexOf(msgBean);
            // The local bean now carries the server id, but its offline flag is left set. As a
            // result the next poll may return this message again, and fetchAfter's id match then
            // replaces the local row with the server copy.
            mMsgBeanList.get(index).setId(chatBean.getId());
            mMsgBeanList.get(index).setContent(chatBean.getContent());
            mMsgBeanList.get(index).setTimeStamp(chatBean.getTimeStamp());
            mMsgBeanList.get(index).setStatus(0);                               // 发送成功
            // The server timestamp can differ from the local one set at send time, so the
            // show-time flags of every row are recomputed.
            findShowTimeItem();                                 //更改时间
            mListAdapter.refreshData(mMsgBeanList);
            scrollToBottom();                                                   // 列表滑动到最底部
        }
    }

    /**
     * 重发 发送失败过 的文字消息
     */
    private void resendTextMessage(ChatBean.ChatListBean msg) {
        // Reuses the failed bean, so the message keeps its place in the list. It returns to status
        // 1 and its stored content is sent again.
        int pos = mMsgBeanList.indexOf(msg);
        mMsgBeanList.get(pos).setStatus(1);
        mMsgBeanList.get(pos).setOfflineMessage(true);
        mMsgBeanList.get(pos).setShowTimeEnable(false);                         // 此处默认不显示，findShowTimeItem会根据条件更改ShowTimeEnable的值
        mListAdapter.refreshData(mMsgBeanList);
        doSendTextMessage(msg.getContent(), msg);
    }

    /**
     * 重发 发送失败过 的图片消息
     */
    private void resendImageMessage(ChatBean.ChatListBean msg) {
        // Resends from the stored imagePath. This is the compressed file's path when compression
        // succeeded, and the original path otherwise.
        int pos = mMsgBeanList.indexOf(msg);
        mMsgBeanList.get(pos).setStatus(1);
        mMsgBeanList.get(pos).setOfflineMessage(true);
        mMsgBeanList.get(pos).setShowTimeEnable(false);                         // 此处默认不显示，findShowTimeItem会根据条件更改ShowTimeEnable的值
        mListAdapter.refreshData(mMsgBeanList);
        doSendImageMessage(msg.getImagePath(), msg);
    }


    /**
     * 压缩图片 并开始发送流程
     *
     * @param imagePath 照片路径
     */
    private void compressImage(final String imagePath) {
        //压缩图片
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File compressedImageFile = new Compressor(getCurrentActivity()).compressToFile(new File(imagePath));
                    getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendImageMessage(compressedImageFile.getAbsolutePath());
                        }
                    });
                } catch (IOException e) {
                    getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On IOException the uncompressed file is uploaded instead, so a
                            // failed compression still sends the picture.
                            sendImageMessage(imagePath);//压缩失败时直接发送原图
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 发送照片等到msg集合
     *
     * @param imagePath 处理完成的图片路径
     */
    private void sendImageMessage(String imagePath) {
        ChatBean.ChatListBean msgBean = new ChatBean.ChatListBean();
        msgBean.setChatType(0);                                                 // 聊天记录
        msgBean.setContentType(1);                                              // 内容类型：[0]普通文本；[1]图片
        msgBean.setStatus(1);
        msgBean.setTimeStamp(DataUtils.getCurrentTime());                       // 当前时间
        msgBean.setImagePath(imagePath);                                        // 图片路径
        msgBean.setOfflineMessage(true);                                        // 标记本地编辑的消息
        msgBean.setShowTimeEnable(false);                                       // 此处默认不显示，刷新列表时,findShowTimeItem会根据条件更改ShowTimeEnable的值
        mMsgBeanList.add(msgBean);
        mListAdapter.refreshData(mMsgBeanList);
        scrollToBottom();                                                       // 列表滑动到最底部
        doSendImageMessage(imagePath, msgBean);
    }

    /**
     * 开始发送图片消息
     */
    private void doSendImageMessage(String imagePath, final ChatBean.ChatListBean msgBean) {
        CSLog.d(TAG, "doSendImageMessage imagepath= " + imagePath);
        // The file at imagePath is uploaded to domain + "/cs/picUpload". The string reply is
        // parsed by the same success handler as a text send.
        String uploadUrl = domain + "/cs/picUpload";
        VolleyManager.getInstance(getCurrentActivity()).uploadImage(uploadUrl, imagePath, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                onSendMessageSuccess(s, msgBean);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onSendMessageError(volleyError.toString(), msgBean);
            }
        });
    }

    /**
     * The adapter is built on the same list instance. Every later refreshData call passes that
     * instance back, so adapter and fragment stay in step.
     */
    private void initAdapter() {
        mListAdapter = new MessageListViewAdapter(mCurrentActivity, mMsgBeanList);
        mListView.setAdapter(mListAdapter);
    }

    /**
     * 获取老消息(下拉)
     *
     * @param position 起始ID
     */
    private void fetchBefore(long position) {
        CSLog.d(TAG, "fetchBefore ");
        String params = "?position=" + position + "&offset=" + FETCH_NUMBER;    //offset <0 get history message
        String api = domain + "/cs/list" + params;
        CSLog.d(TAG, "api: " + api);
        mListView.setRefresh(true);
        VolleyManager.getInstance(getCurrentActivity()).onRunHttp(new LCMJsonObjectRequest(Request.Method.GET, api, new JSONObject(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mListView.setRefresh(false);
                CSLog.d(TAG, "fetchBefore:: response= " + response.toString());
                String json = response.toString();
                ChatBean chatBean = new Gson().fromJson(json, ChatBean.class);
                if (chatBean.getChatList() != null && chatBean.getChatList().size() != 0) {
                    // The page is inserted before the current oldest entry, in the order the
                    // server returned it. An empty page changes nothing and leaves isFirstLoad
                    // set.
                    mMsgBeanList.addAll(0, chatBean.getChatList());         // 顺序插入集合
                    findShowTimeItem();                                     //更改时间
                    mListAdapter.refreshData(mMsgBeanList);
                    if (isFirstLoad) {
                        scrollToBottom();
                        isFirstLoad = false;
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mListView.setRefresh(false);
            }
        }));

    }

    /**
     * 获取新消息
     *
     * @param position 起始ID
     */
    private void fetchAfter(long position) {
        CSLog.d(TAG, "fetchAfter --- ");
        // An offset of Integer.MAX_VALUE asks for everything after position. With the empty-list
        // anchor the query is "?position=0&offset=2147483647".
        String params = "?position=" + position + "&offset=" + Integer.MAX_VALUE;
        String api = domain + "/cs/list" + params;
        CSLog.d(TAG, "api: " + api);
        VolleyManager.getInstance(getCurrentActivity()).onRunHttp(new LCMJsonObjectRequest(Request.Method.GET, api, new JSONObject(), new Response.Listener<JSONObject>() {

            @TargetApi (Build.VERSION_CODES.FROYO)
            @Override
            public void onResponse(JSONObject response) {
                CSLog.d(TAG, "fetchAfter:: response= " + response.toString());
                ChatBean chatBean = new Gson().fromJson(response.toString(), ChatBean.class);
                if (chatBean.getChatList() != null && chatBean.getChatList().size() != 0) {
                    // The reply's list is copied, so the later addAll works on a list that belongs
                    // to this method.
                    List<ChatBean.ChatListBean> listBeans = new ArrayList<ChatBean.ChatListBean>(chatBean.getChatList());

                    int receivedId;
                    // Each received id removes every local entry with the same id, then all
                    // received beans are appended. Example: local ids [5, 6, 9], where 9 is a
                    // confirmed but offline-flagged send, give anchor 6. The server returns [7, 8,
                    // 9], the local 9 is removed, and the list becomes [5, 6, 7, 8, 9].
                    for (int i = 0; i < listBeans.size(); i++) {
                        receivedId = listBeans.get(i).getId();
                        Iterator<ChatBean.ChatListBean> iterator = mMsgBeanList.iterator();
                        while (iterator.hasNext()) {
                            int id = iterator.next().getId();
                            if (receivedId == id) {
                                iterator.remove();
                            }
                        }

                    }
                    mMsgBeanList.addAll(listBeans);
                    findShowTimeItem();                                 //更改时间
                    mListAdapter.refreshData(mMsgBeanList);
                    // Scrolls on every poll that returns messages, so new replies come into view
                    // even if the user had scrolled up.
                    scrollToBottom();                                   // 列表滑动到最底部
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed poll is only logged. The next tick tries again with the same anchor.
                CSLog.e(TAG, error.toString());
            }
        }));

    }

    @Override
    public void onResume() {
        super.onResume();
        // A Timer cannot be rescheduled after cancel(), which is why onPause drops it and this
        // creates a fresh one. The true argument makes its thread a daemon.
        if (timer == null) {
            timer = new Timer(true);
        }
        // The first poll runs FETCH_PERIOD after resume and then every FETCH_PERIOD, so 10 s
        // apart. The timer's own daemon thread hands each poll to the UI thread, where the list
        // is changed.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // the list is changed on the UI thread, so it is read there too
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int lastPosition = getLastPosition();
                        CSLog.d(TAG, "timer::: lastPosition = " + lastPosition);
                        fetchAfter(lastPosition);
                    }
                });
            }
        }, FETCH_PERIOD, FETCH_PERIOD);

        // The provider and its lifecycle listener may be absent. When both are present, the resume
        // event is passed on with the current activity.
        if (CustomerServiceProvider.getInstance(getCurrentActivity()) != null
                && CustomerServiceProvider.getInstance(getCurrentActivity()).getLifeCycleListener() != null) {
            CustomerServiceProvider.getInstance(getCurrentActivity()).getLifeCycleListener().onResume(getCurrentActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops further polls while the screen is not shown. Clearing the field makes
        // the next onResume build a new timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (CustomerServiceProvider.getInstance(getCurrentActivity()) != null
                && CustomerServiceProvider.getInstance(getCurrentActivity()).getLifeCycleListener() != null) {
            CustomerServiceProvider.getInstance(getCurrentActivity()).getLifeCycleListener().onPause(getCurrentActivity());
        }
    }

    /**
     * Only the picker's request code is handled. A null Intent is ignored silently, while a result
     * without an "imagePath" extra shows a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (IMAGE_REQUEST_CODE == requestCode) {
            if (data != null) {
                String imagePath = data.getStringExtra("imagePath");
                if (imagePath != null) {

                    compressImage(imagePath);

                } else {
                    Toast.makeText(getCurrentActivity(), "ImagePath is null", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The picker is looked up by class name at run time, so this fragment builds without that
     * module. If the class is missing, the tap only logs and the user sees nothing.
     */
    private void startImagePicker() {
        try {
            Intent intent = new Intent(getCurrentActivity(), Class.forName("com.dena.lcm.photopicker.activity.PhotoPickerActivity"));
            startActivityForResult(intent, IMAGE_REQUEST_CODE);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            CSLog.d(TAG, "PhotoPickerActivity is not found , may the moudle not compile or the photopicker.jar");
        }

    }

    /**
     * 初始化时间显示标识
     */
    private synchronized void findShowTimeItem() {
        int size = mMsgBeanList.size();
        if (size == 0) {
            return;
        }
        mMsgBeanList.get(0).setShowTimeEnable(true);            // 头消息默认显示时间
        if (size == 1) {
            return;
        }

        // 根据间隔判断是否时间显示
        for (int i = 1; i < size; i++) {
            // Each row is compared with the row before it in list order, so the result depends on
            // the list staying oldest first.
            if ((mMsgBeanList.get(i).getTimeStamp() - mMsgBeanList.get(i - 1).getTimeStamp()) > SHOW_TIME_INTERVAL) {
                mMsgBeanList.get(i).setShowTimeEnable(true);
            } else {
                mMsgBeanList.get(i).setShowTimeEnable(false);
            }
        }
    }

    /**
     * 获取集合最末尾的 "服务端的 "消息id
     */
    private synchronized int getLastPosition() {
        // Walks from the newest entry back and returns the id of the first entry not flagged
        // offline. Locally sent messages keep that flag even after the server confirms them, so
        // they are never used as the anchor. An empty list, or one holding only local entries,
        // gives 0, so the next poll fetches every message.
        int lastPosition = 0;
        if (mMsgBeanList != null) {
            int size = mMsgBeanList.size();
            if (0 == size) {
                return lastPosition;
            }
            for (int k = 0; k < size; k++) {
                // size - k - 1 walks indices from the end down to 0; with size 3, the indices read
                // are 2, 1 and 0.
                boolean isOffLine = mMsgBeanList.get(size - k - 1).isOfflineMessage();
                int id = mMsgBeanList.get(size - k - 1).getId();
                CSLog.d(TAG, "lastPosition ====position=" + k + " ;;  ;#{for中}; isOffLine== " + isOffLine);
                CSLog.d(TAG, "lastPosition ====position=" + k + " ;;  ;#{for中}; id== " + id);

                if (!isOffLine) {
                    lastPosition = id;
                    return lastPosition;
                }
            }
        }
        CSLog.d(TAG, "lastPosition #{final} : getLastPosition == " + lastPosition);

        return lastPosition;
    }

    /**
     * 隐藏输入法
     */
    private void hideInputMethod() {
        Activity activity = getCurrentActivity();
        if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * 列表滑动到最底部
     */
    private void scrollToBottom(){
        // The delayed runnable reads the list size when it runs, not when it was posted, so it
        // lands on whatever is last at that moment, even if rows were added in between.
        if (mMsgBeanList.size() > 0) {
            // 立即滚动一次，500ms后再滚动一次
            mListView.setSelection(mMsgBeanList.size() - 1);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(mMsgBeanList.size() - 1);
                }
            }, 500);
        }
    }
}
