package com.jalbelix.android;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melrino.mipad.activity.GlobalConfig;
import com.melrino.mipad.common.FileTransferComponent;
import com.melrino.mipad.data.entity.FileTransferInfo;
import com.melrino.mipad.data.entity.FileTransferRequest;
import com.melrino.mipad.event.DumpEvent;
import com.melrino.mipad.event.LibCoonSvrEvent;
import com.melrino.mipad.event.LibPcConfirmDisconnetEvent;
import com.melrino.mipad.event.LibVideoSizeChangeEvent;
import com.melrino.mipad.service.BusinessService;
import com.melrino.mipad.service.DeviceStateManager;
import com.melrino.mipad.service.ServiceConnectionManager;
import com.melrino.mipad.utils.UniqueIDUtils;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.MemLogStrategy;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.greenrobot.eventbus.EventBus;

public class MyHTTPServer extends NanoHTTPD {

    private MyHTTPServer() {
        super(8080);
        try {
            start();
        } catch(IOException ioe) {

            ioe.printStackTrace();
        }
    }

    private static MyHTTPServer instance = null;
    private static final String TAG = "MyHTTPServer";

    public static synchronized MyHTTPServer getInstance() {

        if (instance == null) {
            instance = new MyHTTPServer();
        }

        return instance;
    }

    Context ctx;

    public Context getCtx() {
        return ctx;
    }

    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    private static boolean isInsideFolder(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public Response serve(IHTTPSession session) {

        if (session.getMethod() == Method.GET) {

            String itemId = session.getParameters().get("cmd").get(0);

            switch (itemId) {
                /**
                 * 命令行如何使用
                 * adb shell
                 * curl  重要提示：要加引号'
                 *        localhost:8080/?cmd=dump
                 */
                case "sendfile":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            String arg = session.getParameters().get("arg").get(0);
                            if (arg == null) {
                                arg = "pcfile.txt";
                            }
                            FileTransferRequest req = new FileTransferRequest();
                            FileTransferInfo info = new FileTransferInfo();
                            File baseDir = Environment.getExternalStorageDirectory();
                            File requested = new File(baseDir + "/" + arg);
                            if (!isInsideFolder(baseDir, requested)) {
                                Log.w(TAG, "sendfile: path outside external storage ignored");
                                return;
                            }
                            info.file = requested;
                            info.size = info.file.length();
                            info.name = arg;
                            info.random = FileTransferComponent.getInstance().getRandom();
                            req.list.add(info);

                            if (!FileTransferComponent.getInstance().isRunning()) {
                                ServiceConnectionManager.getMyService(new ServiceConnectionManager.NotNullCallback<BusinessService>() {
                                    @Override
                                    public void doit(BusinessService businessService) {
                                        businessService.apiSendFileTransferRequest(req);
                                    }
                                });
                                FileTransferComponent.getInstance().setReq(req);
                            }
                        }

                    });

                    break;
                case "sendfilereset":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            FileTransferComponent.getInstance().setReq(null);
                            FileTransferComponent.getInstance().setRunning(false);
                            FileTransferComponent.getInstance().setCurrentIndex(0);
                        }

                    });

                    break;
                case "senddata":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            String data = session.getParameters().get("d").get(0);
                            String type = session.getParameters().get("t").get(0);

                            final byte[] b = data.getBytes();
                            final int t = Integer.parseInt(type);

                            ServiceConnectionManager.getMyService(new ServiceConnectionManager.NotNullCallback<BusinessService>() {
                                @Override
                                public void doit(BusinessService service) {
                                    service.apiSendData(t, b, b.length);
                                }
                            });
                        }

                    });

                    break;
                case "setvideo":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            LibCoonSvrEvent event = new LibCoonSvrEvent();
                            EventBus.getDefault().post(event);
                        }

                    });

                    break;
                case "keyframe":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ServiceConnectionManager.getMyService(new ServiceConnectionManager.NotNullCallback<BusinessService>() {
                                @Override
                                public void doit(BusinessService businessService) {
                                    businessService.apiRequireKeyframe();
                                }
                            });
                        }

                    });

                    break;
                case "videoChange":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            LibVideoSizeChangeEvent event = new LibVideoSizeChangeEvent(1440, 855);
                            EventBus.getDefault().post(event);
                        }

                    });

                    break;
                case "dump":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            //输出一些基础信息，用于调试
                            Logger.d(GlobalConfig.getInstance().toString());
                            Logger.d(DeviceStateManager.getInstance().toString());
                            DumpEvent event = new DumpEvent();
                            EventBus.getDefault().post(event);
                        }

                    });

                    break;
                case "dumplogs":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            for (String log : MemLogStrategy.WriteHandler.logBatch) {
                                Log.d("dumplogs", log);
                            }


                        }

                    });

                    break;
                case "uploadlogs":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            MemLogStrategy.WriteHandler.upload("test");
                        }

                    });

                    break;
                case "checkservices":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ServiceConnectionManager.getMyService(new ServiceConnectionManager.NotNullCallback<BusinessService>() {
                                @Override
                                public void doit(BusinessService businessService) {
                                    Logger.d("lib api srv:" + (businessService == null));
                                    try {
                                        Logger.d("lib api lc ok");

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                    });

                    break;
                case "api_stop":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            DeviceStateManager.getInstance().setState(DeviceStateManager.DSTATE.PAD_QUIT);
                            ServiceConnectionManager.getMyService(new ServiceConnectionManager.NotNullCallback<BusinessService>() {
                                @Override
                                public void doit(BusinessService businessService) {
                                    businessService.apiRequestStop();
                                }
                            });

                            LibPcConfirmDisconnetEvent event = new LibPcConfirmDisconnetEvent(131, false, "http stop");
                            EventBus.getDefault().post(event);
                        }

                    });

                    break;
                case "loglevel":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            String logLevel = session.getParameters().get("l").get(0);

                            switch (logLevel) {
                                case "d":
                                    break;
                                case "i":
                                    break;
                                case "e":
                                    break;
                            }
                        }

                    });

                    break;
                case "changeid":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            UniqueIDUtils.clearUniqueID(ctx);
                        }

                    });

                    break;
                case "takePhoto":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            ServiceConnectionManager.getMyService(new ServiceConnectionManager.NotNullCallback<BusinessService>() {
                                @Override
                                public void doit(BusinessService businessService) {
                                    businessService.apiTakePhoto("screen");
                                }
                            });

                        }

                    });

                    break;
                case "pause":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            String pauseThread = session.getParameters().get("p").get(0);

                            switch (pauseThread) {
                                case "a":
                                    break;
                                case "b":
                                    break;
                                case "c":
                                    break;
                            }
                        }

                    });

                    break;
                case "recordstart":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ServiceConnectionManager.getMyService(new ServiceConnectionManager.NotNullCallback<BusinessService>() {
                                @Override
                                public void doit(BusinessService businessService) {
                                    businessService.apiStartRecord();
                                }
                            });
                        }

                    });

                    break;
                case "recordstop":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ServiceConnectionManager.getMyService(new ServiceConnectionManager.NotNullCallback<BusinessService>() {
                                @Override
                                public void doit(BusinessService businessService) {
                                    businessService.apiStopRecord();
                                }
                            });
                        }

                    });

                    break;
                case "srv_start":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ServiceConnectionManager.bindService();
                        }

                    });

                    break;

                case "srv_stop":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ServiceConnectionManager.stopService(ctx);
                        }

                    });

                    break;
            }

            return newFixedLengthResponse("Requested itemId = " + itemId);
        } else if (session.getMethod() == Method.POST) {

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
                String line;
                StringBuilder requestBody = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    requestBody.append(line);
                }

                reader.close();
                return newFixedLengthResponse("Request body: " + requestBody);

            } catch (Exception e) {
                e.printStackTrace();
                return newFixedLengthResponse("Error occurred while reading request body");
            }

        } else {
            return newFixedLengthResponse("");
        }
    }
}
