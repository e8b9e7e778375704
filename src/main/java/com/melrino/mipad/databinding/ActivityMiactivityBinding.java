/*
 * Binds the activity_miactivity layout to typed view references. inflate builds the tree from
 * R.layout.activity_miactivity, optionally attaches it to a parent, and passes the root to bind.
 * bind looks up forty child views by id in a fixed order and throws a NullPointerException naming
 * the first id it cannot find. It calls the private constructor only once every lookup has
 * succeeded. The instance then exposes each view through a final public field, including project
 * types such as KeyboardEditText, DraggableMouserView and MainSurface. The root view appears
 * twice, through getRoot and as rootLayout.
 */
package com.melrino.mipad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrino.mipad.R;
import com.melrino.mipad.widget.KeyboardEditText;
import com.xiaomi.remotecontrol.ui.surface.DraggableMouserView;
import com.xiaomi.remotecontrol.ui.surface.MainSurface;

public final class ActivityMiactivityBinding implements ViewBinding {

   /**
    * Same object as rootLayout. bind casts the view it was given to ConstraintLayout, so any other
    * root type fails there with ClassCastException.
    */
   private final ConstraintLayout rootView;

   /**
    * Like every public view field below, this is assigned once in the constructor from a lookup
    * that bind has already checked for null, so it is never null on a constructed instance.
    */
   public final LinearLayout btnAdjustments;

   public final LinearLayout btnCamera;

   public final LinearLayout btnClose;

   public final LinearLayout btnComputerCamera;

   public final TextView btnEnterMain;

   public final LinearLayout btnExpandMenus;

   public final LinearLayout btnKeyboard;

   public final LinearLayout btnMonitor;

   public final LinearLayout btnMouse;

   public final TextView btnReconnect;

   public final ImageView btnSetting;

   public final LinearLayout btnSettings;

   public final LinearLayout connectionStatus;

   /**
    * Declared with a project-specific view class. The layout must use this class or a subclass at
    * that id; otherwise the typed lookup in bind fails with ClassCastException rather than with
    * the missing-view message.
    */
   public final DraggableMouserView draggableMouserView;

   public final RelativeLayout fileSender;

   public final TextView fileSenderPercent;

   public final ProgressBar fileSenderProgress;

   public final TextView fileSenderTitle;

   public final FrameLayout frameLayout;

   public final ImageView icMouserCursor;

   /**
    * Another project-specific type, and the same type requirement applies to it.
    */
   public final KeyboardEditText input;

   public final ImageView ivChevrons;

   public final ImageView ivLuPing;

   public final RelativeLayout llButtons;

   public final LinearLayout llFileReceive;

   public final RelativeLayout llFileSendNotice;

   public final RelativeLayout llJP;

   public final LinearLayout llLuPing;

   public final FrameLayout llMainMenus;

   public final LinearLayout llMouserTop;

   public final MainSurface mainTextureView;

   public final LinearLayout noticeViews;

   /**
    * Not found by id: bind assigns the root view here, so rootLayout and getRoot refer to the same
    * ConstraintLayout.
    */
   public final ConstraintLayout rootLayout;

   public final TextView tvComputerCamera;

   public final TextView tvFileReceiveTitle;

   public final TextView tvFileSendNotice;

   public final TextView tvJp;

   public final TextView tvLuPing;

   public final TextView tvMouser;

   public final LinearLayout viewButtons;

   public final HorizontalScrollView viewUtilsScroll;

   /**
    * Takes the root first and then the views in the same order as the field declarations. The call
    * at the end of bind must pass them in exactly this order. Many neighbouring parameters share a
    * type, so a swap would still compile but would wire the wrong view into a field.
    */
   private ActivityMiactivityBinding(ConstraintLayout rootView, LinearLayout btnAdjustments,
       LinearLayout btnCamera, LinearLayout btnClose, LinearLayout btnComputerCamera,
       TextView btnEnterMain, LinearLayout btnExpandMenus, LinearLayout btnKeyboard,
       LinearLayout btnMonitor, LinearLayout btnMouse, TextView btnReconnect,
       ImageView btnSetting, LinearLayout btnSettings, LinearLayout connectionStatus,
       DraggableMouserView draggableMouserView, RelativeLayout fileSender,
       TextView fileSenderPercent, ProgressBar fileSenderProgress, TextView fileSenderTitle,
       FrameLayout frameLayout, ImageView icMouserCursor, KeyboardEditText input,
       ImageView ivChevrons, ImageView ivLuPing, RelativeLayout llButtons,
       LinearLayout llFileReceive, RelativeLayout llFileSendNotice, RelativeLayout llJP,
       LinearLayout llLuPing, FrameLayout llMainMenus, LinearLayout llMouserTop,
       MainSurface mainTextureView, LinearLayout noticeViews, ConstraintLayout rootLayout,
       TextView tvComputerCamera, TextView tvFileReceiveTitle, TextView tvFileSendNotice,
       TextView tvJp, TextView tvLuPing, TextView tvMouser, LinearLayout viewButtons,
       HorizontalScrollView viewUtilsScroll) {
      this.rootView = rootView;
      this.btnAdjustments = btnAdjustments;
      this.btnCamera = btnCamera;
      this.btnClose = btnClose;
      this.btnComputerCamera = btnComputerCamera;
      this.btnEnterMain = btnEnterMain;
      this.btnExpandMenus = btnExpandMenus;
      this.btnKeyboard = btnKeyboard;
      this.btnMonitor = btnMonitor;
      this.btnMouse = btnMouse;
      this.btnReconnect = btnReconnect;
      this.btnSetting = btnSetting;
      this.btnSettings = btnSettings;
      this.connectionStatus = connectionStatus;
      this.draggableMouserView = draggableMouserView;
      this.fileSender = fileSender;
      this.fileSenderPercent = fileSenderPercent;
      this.fileSenderProgress = fileSenderProgress;
      this.fileSenderTitle = fileSenderTitle;
      this.frameLayout = frameLayout;
      this.icMouserCursor = icMouserCursor;
      this.input = input;
      this.ivChevrons = ivChevrons;
      this.ivLuPing = ivLuPing;
      this.llButtons = llButtons;
      this.llFileReceive = llFileReceive;
      this.llFileSendNotice = llFileSendNotice;
      this.llJP = llJP;
      this.llLuPing = llLuPing;
      this.llMainMenus = llMainMenus;
      this.llMouserTop = llMouserTop;
      this.mainTextureView = mainTextureView;
      this.noticeViews = noticeViews;
      this.rootLayout = rootLayout;
      this.tvComputerCamera = tvComputerCamera;
      this.tvFileReceiveTitle = tvFileReceiveTitle;
      this.tvFileSendNotice = tvFileSendNotice;
      this.tvJp = tvJp;
      this.tvLuPing = tvLuPing;
      this.tvMouser = tvMouser;
      this.viewButtons = viewButtons;
      this.viewUtilsScroll = viewUtilsScroll;
   }

   @Override
   @NonNull
   public ConstraintLayout getRoot() {
      return rootView;
   }

   /**
    * Convenience form with no parent: the inflated tree gets no parent layout parameters and is
    * not attached anywhere.
    */
   @NonNull
   public static ActivityMiactivityBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   /**
    * Inflates without attaching so that bind receives the layout's own root rather than the
    * parent. When attachToParent is true, the tree is added with addView afterwards, which needs a
    * non-null parent.
    */
   @NonNull
   public static ActivityMiactivityBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
      View root = inflater.inflate(R.layout.activity_miactivity, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      // In the attach case the tree is already inside parent by this point, so a missing view
      // makes bind throw after the attachment has happened.
      return bind(root);
   }

   @NonNull
   public static ActivityMiactivityBinding bind(@NonNull View rootView) {
      // The body of this method is generated in a way you would not otherwise write.
      int id;
      // The labelled block lets every failed lookup jump to one shared error path. id is written
      // before each search so that, after a break, it still holds the id that failed.
      missingId: {
         id = R.id.btn_adjustments;
         // findChildViewById is generic, so its result is cast to the declared type on assignment.
         // A view of the wrong class at this id throws ClassCastException here instead of reaching
         // the null check.
         LinearLayout btnAdjustments = ViewBindings.findChildViewById(rootView, id);
         if (btnAdjustments == null) {
            break missingId;
         }

         id = R.id.btn_camera;
         LinearLayout btnCamera = ViewBindings.findChildViewById(rootView, id);
         if (btnCamera == null) {
            break missingId;
         }

         id = R.id.btn_close;
         LinearLayout btnClose = ViewBindings.findChildViewById(rootView, id);
         if (btnClose == null) {
            break missingId;
         }

         // Lookups run in field order. When several views are absent, the error names only the
         // earliest one in this sequence.
         id = R.id.btn_computer_camera;
         LinearLayout btnComputerCamera = ViewBindings.findChildViewById(rootView, id);
         if (btnComputerCamera == null) {
            break missingId;
         }

         id = R.id.btn_enter_main;
         TextView btnEnterMain = ViewBindings.findChildViewById(rootView, id);
         if (btnEnterMain == null) {
            break missingId;
         }

         id = R.id.btn_expand_menus;
         LinearLayout btnExpandMenus = ViewBindings.findChildViewById(rootView, id);
         if (btnExpandMenus == null) {
            break missingId;
         }

         id = R.id.btn_keyboard;
         LinearLayout btnKeyboard = ViewBindings.findChildViewById(rootView, id);
         if (btnKeyboard == null) {
            break missingId;
         }

         id = R.id.btn_monitor;
         LinearLayout btnMonitor = ViewBindings.findChildViewById(rootView, id);
         if (btnMonitor == null) {
            break missingId;
         }

         id = R.id.btn_mouse;
         LinearLayout btnMouse = ViewBindings.findChildViewById(rootView, id);
         if (btnMouse == null) {
            break missingId;
         }

         id = R.id.btn_reconnect;
         TextView btnReconnect = ViewBindings.findChildViewById(rootView, id);
         if (btnReconnect == null) {
            break missingId;
         }

         id = R.id.btn_setting;
         ImageView btnSetting = ViewBindings.findChildViewById(rootView, id);
         if (btnSetting == null) {
            break missingId;
         }

         id = R.id.btn_settings;
         LinearLayout btnSettings = ViewBindings.findChildViewById(rootView, id);
         if (btnSettings == null) {
            break missingId;
         }

         id = R.id.connection_status;
         LinearLayout connectionStatus = ViewBindings.findChildViewById(rootView, id);
         if (connectionStatus == null) {
            break missingId;
         }

         id = R.id.draggableMouserView;
         DraggableMouserView draggableMouserView = ViewBindings.findChildViewById(rootView, id);
         if (draggableMouserView == null) {
            break missingId;
         }

         id = R.id.file_sender;
         RelativeLayout fileSender = ViewBindings.findChildViewById(rootView, id);
         if (fileSender == null) {
            break missingId;
         }

         // Searched from rootView like every other lookup, not from fileSender, so bind does not
         // check that these file-sender views actually sit inside that container.
         id = R.id.file_sender_percent;
         TextView fileSenderPercent = ViewBindings.findChildViewById(rootView, id);
         if (fileSenderPercent == null) {
            break missingId;
         }

         id = R.id.file_sender_progress;
         ProgressBar fileSenderProgress = ViewBindings.findChildViewById(rootView, id);
         if (fileSenderProgress == null) {
            break missingId;
         }

         id = R.id.file_sender_title;
         TextView fileSenderTitle = ViewBindings.findChildViewById(rootView, id);
         if (fileSenderTitle == null) {
            break missingId;
         }

         id = R.id.frameLayout;
         FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
         if (frameLayout == null) {
            break missingId;
         }

         id = R.id.ic_mouser_cursor;
         ImageView icMouserCursor = ViewBindings.findChildViewById(rootView, id);
         if (icMouserCursor == null) {
            break missingId;
         }

         id = R.id.input;
         KeyboardEditText input = ViewBindings.findChildViewById(rootView, id);
         if (input == null) {
            break missingId;
         }

         id = R.id.iv_chevrons;
         ImageView ivChevrons = ViewBindings.findChildViewById(rootView, id);
         if (ivChevrons == null) {
            break missingId;
         }

         id = R.id.ivLuPing;
         ImageView ivLuPing = ViewBindings.findChildViewById(rootView, id);
         if (ivLuPing == null) {
            break missingId;
         }

         id = R.id.ll_buttons;
         RelativeLayout llButtons = ViewBindings.findChildViewById(rootView, id);
         if (llButtons == null) {
            break missingId;
         }

         id = R.id.ll_file_receive;
         LinearLayout llFileReceive = ViewBindings.findChildViewById(rootView, id);
         if (llFileReceive == null) {
            break missingId;
         }

         id = R.id.llFileSendNotice;
         RelativeLayout llFileSendNotice = ViewBindings.findChildViewById(rootView, id);
         if (llFileSendNotice == null) {
            break missingId;
         }

         id = R.id.llJP;
         RelativeLayout llJP = ViewBindings.findChildViewById(rootView, id);
         if (llJP == null) {
            break missingId;
         }

         id = R.id.llLuPing;
         LinearLayout llLuPing = ViewBindings.findChildViewById(rootView, id);
         if (llLuPing == null) {
            break missingId;
         }

         id = R.id.ll_main_menus;
         FrameLayout llMainMenus = ViewBindings.findChildViewById(rootView, id);
         if (llMainMenus == null) {
            break missingId;
         }

         id = R.id.ll_mouser_top;
         LinearLayout llMouserTop = ViewBindings.findChildViewById(rootView, id);
         if (llMouserTop == null) {
            break missingId;
         }

         // Only the id and the declared class matter here, so the view at main_texture_view must
         // be a MainSurface or a subclass of it.
         id = R.id.main_texture_view;
         MainSurface mainTextureView = ViewBindings.findChildViewById(rootView, id);
         if (mainTextureView == null) {
            break missingId;
         }

         id = R.id.notice_views;
         LinearLayout noticeViews = ViewBindings.findChildViewById(rootView, id);
         if (noticeViews == null) {
            break missingId;
         }

         // No lookup and no id update: the root itself is reused. This step cannot break out, and
         // the id left over from notice_views is not disturbed.
         ConstraintLayout rootLayout = (ConstraintLayout) rootView;

         id = R.id.tv_computer_camera;
         TextView tvComputerCamera = ViewBindings.findChildViewById(rootView, id);
         if (tvComputerCamera == null) {
            break missingId;
         }

         id = R.id.tv_file_receive_title;
         TextView tvFileReceiveTitle = ViewBindings.findChildViewById(rootView, id);
         if (tvFileReceiveTitle == null) {
            break missingId;
         }

         id = R.id.tvFileSendNotice;
         TextView tvFileSendNotice = ViewBindings.findChildViewById(rootView, id);
         if (tvFileSendNotice == null) {
            break missingId;
         }

         id = R.id.tvJp;
         TextView tvJp = ViewBindings.findChildViewById(rootView, id);
         if (tvJp == null) {
            break missingId;
         }

         id = R.id.tvLuPing;
         TextView tvLuPing = ViewBindings.findChildViewById(rootView, id);
         if (tvLuPing == null) {
            break missingId;
         }

         id = R.id.tvMouser;
         TextView tvMouser = ViewBindings.findChildViewById(rootView, id);
         if (tvMouser == null) {
            break missingId;
         }

         id = R.id.view_buttons;
         LinearLayout viewButtons = ViewBindings.findChildViewById(rootView, id);
         if (viewButtons == null) {
            break missingId;
         }

         // Last check; reaching the return below means all forty lookups found a view.
         id = R.id.view_utils_scroll;
         HorizontalScrollView viewUtilsScroll = ViewBindings.findChildViewById(rootView, id);
         if (viewUtilsScroll == null) {
            break missingId;
         }

         // Arguments follow the constructor's parameter order. rootView is cast here just as it
         // was for rootLayout, so both fields receive the same object.
         return new ActivityMiactivityBinding((ConstraintLayout) rootView, btnAdjustments, btnCamera,
             btnClose, btnComputerCamera, btnEnterMain, btnExpandMenus, btnKeyboard, btnMonitor,
             btnMouse, btnReconnect, btnSetting, btnSettings, connectionStatus, draggableMouserView,
             fileSender, fileSenderPercent, fileSenderProgress, fileSenderTitle, frameLayout,
             icMouserCursor, input, ivChevrons, ivLuPing, llButtons, llFileReceive, llFileSendNotice,
             llJP, llLuPing, llMainMenus, llMouserTop, mainTextureView, noticeViews, rootLayout,
             tvComputerCamera, tvFileReceiveTitle, tvFileSendNotice, tvJp, tvLuPing, tvMouser,
             viewButtons, viewUtilsScroll);
      }
      // Reached only through a break. getResourceName turns the numeric id back into its resource
      // name for the message.
      String missingId = rootView.getResources().getResourceName(id);
      // Every absent view produces this same exception type. The message, built from the resolved
      // name, is what identifies which id was missing.
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
