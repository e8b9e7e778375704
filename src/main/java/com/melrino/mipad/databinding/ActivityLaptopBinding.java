/*
 * Holds typed references to the activity_laptop layout's ConstraintLayout root and nineteen of its
 * child views, plus rootLayout, which is the root again. The children are text and image views,
 * constraint and linear layouts, a scroll view and a spring-back layout. inflate builds the tree
 * detached and hands it to bind, which looks up each child in a fixed order and throws with the
 * resource name of the first id not found. As a result, every public field is non-null once the
 * constructor runs. The fields are final and set once, so a binding stays tied to one inflated
 * tree, and re-inflating needs a new binding.
 */
package com.melrino.mipad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrino.mipad.R;
import com.xiaomi.remotecontrol.ui.widget.LoadingImageView;

import miuix.core.widget.NestedScrollView;
import miuix.springback.view.SpringBackLayout;

public final class ActivityLaptopBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnEnterMain;

  @NonNull
  public final TextView btnHibernateAwaken;

  /**
   * btnSetting is an ImageView, unlike the other btn fields, which are TextViews; the assignments
   * in bind follow these declared types.
   */
  @NonNull
  public final ImageView btnSetting;

  @NonNull
  public final TextView btnTurnOnOff;

  @NonNull
  public final ConstraintLayout clBtnHibernateAwaken;

  @NonNull
  public final ConstraintLayout clBtnTurnOnOff;

  @NonNull
  public final ImageView imgLaptop;

  /**
   * Both loading views use the LoadingImageView type from another package, and bind assigns the
   * lookup result to that type, so the layout must declare that class or a subclass at these ids.
   */
  @NonNull
  public final LoadingImageView ivLoadingHibernateAwaken;

  @NonNull
  public final LoadingImageView ivLoadingTurnOnOff;

  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final ConstraintLayout llControlBtn;

  @NonNull
  public final ConstraintLayout llLaptopStatus;

  /**
   * rootLayout is not looked up by id; bind casts the root to fill it, so it always refers to the
   * same view as getRoot().
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final SpringBackLayout springBackLayout;

  @NonNull
  public final TextView tvLaptopBattery;

  @NonNull
  public final TextView tvLaptopCpu;

  @NonNull
  public final TextView tvLaptopName;

  @NonNull
  public final TextView tvLaptopStatus;

  @NonNull
  public final TextView tvLaptopWifi;

  /**
   * The constructor only stores references; bind checks every argument for null before passing it
   * in.
   */
  private ActivityLaptopBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnEnterMain,
      @NonNull TextView btnHibernateAwaken, @NonNull ImageView btnSetting,
      @NonNull TextView btnTurnOnOff, @NonNull ConstraintLayout clBtnHibernateAwaken,
      @NonNull ConstraintLayout clBtnTurnOnOff, @NonNull ImageView imgLaptop,
      @NonNull LoadingImageView ivLoadingHibernateAwaken,
      @NonNull LoadingImageView ivLoadingTurnOnOff, @NonNull LinearLayout llContent,
      @NonNull ConstraintLayout llControlBtn, @NonNull ConstraintLayout llLaptopStatus,
      @NonNull ConstraintLayout rootLayout, @NonNull NestedScrollView scrollView,
      @NonNull SpringBackLayout springBackLayout, @NonNull TextView tvLaptopBattery,
      @NonNull TextView tvLaptopCpu, @NonNull TextView tvLaptopName, @NonNull TextView tvLaptopStatus,
      @NonNull TextView tvLaptopWifi) {
    this.rootView = rootView;
    this.btnEnterMain = btnEnterMain;
    this.btnHibernateAwaken = btnHibernateAwaken;
    this.btnSetting = btnSetting;
    this.btnTurnOnOff = btnTurnOnOff;
    this.clBtnHibernateAwaken = clBtnHibernateAwaken;
    this.clBtnTurnOnOff = clBtnTurnOnOff;
    this.imgLaptop = imgLaptop;
    this.ivLoadingHibernateAwaken = ivLoadingHibernateAwaken;
    this.ivLoadingTurnOnOff = ivLoadingTurnOnOff;
    this.llContent = llContent;
    this.llControlBtn = llControlBtn;
    this.llLaptopStatus = llLaptopStatus;
    this.rootLayout = rootLayout;
    this.scrollView = scrollView;
    this.springBackLayout = springBackLayout;
    this.tvLaptopBattery = tvLaptopBattery;
    this.tvLaptopCpu = tvLaptopCpu;
    this.tvLaptopName = tvLaptopName;
    this.tvLaptopStatus = tvLaptopStatus;
    this.tvLaptopWifi = tvLaptopWifi;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLaptopBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller must add getRoot() to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLaptopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout root that bind expects; attachToParent true
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_laptop, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLaptopBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out with its id for the error message.
    int id;
    // Lookups run in declaration order, so when several ids are absent the error names the
    // earliest one, e.g. btn_setting before tv_laptop_wifi.
    missingId: {
      id = R.id.btn_enter_main;
      TextView btnEnterMain = ViewBindings.findChildViewById(rootView, id);
      if (btnEnterMain == null) {
        break missingId;
      }

      id = R.id.btn_hibernate_awaken;
      TextView btnHibernateAwaken = ViewBindings.findChildViewById(rootView, id);
      if (btnHibernateAwaken == null) {
        break missingId;
      }

      id = R.id.btn_setting;
      ImageView btnSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnSetting == null) {
        break missingId;
      }

      id = R.id.btn_turn_on_off;
      TextView btnTurnOnOff = ViewBindings.findChildViewById(rootView, id);
      if (btnTurnOnOff == null) {
        break missingId;
      }

      // findChildViewById searches the descendants of each direct child of rootView, so these
      // containers can sit at any depth below the root but cannot be the root itself.
      id = R.id.cl_btn_hibernate_awaken;
      ConstraintLayout clBtnHibernateAwaken = ViewBindings.findChildViewById(rootView, id);
      if (clBtnHibernateAwaken == null) {
        break missingId;
      }

      id = R.id.cl_btn_turn_on_off;
      ConstraintLayout clBtnTurnOnOff = ViewBindings.findChildViewById(rootView, id);
      if (clBtnTurnOnOff == null) {
        break missingId;
      }

      id = R.id.img_laptop;
      ImageView imgLaptop = ViewBindings.findChildViewById(rootView, id);
      if (imgLaptop == null) {
        break missingId;
      }

      id = R.id.iv_loading_hibernate_awaken;
      LoadingImageView ivLoadingHibernateAwaken = ViewBindings.findChildViewById(rootView, id);
      if (ivLoadingHibernateAwaken == null) {
        break missingId;
      }

      id = R.id.iv_loading_turn_on_off;
      LoadingImageView ivLoadingTurnOnOff = ViewBindings.findChildViewById(rootView, id);
      if (ivLoadingTurnOnOff == null) {
        break missingId;
      }

      id = R.id.ll_content;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
        break missingId;
      }

      id = R.id.ll_control_btn;
      ConstraintLayout llControlBtn = ViewBindings.findChildViewById(rootView, id);
      if (llControlBtn == null) {
        break missingId;
      }

      id = R.id.ll_laptop_status;
      ConstraintLayout llLaptopStatus = ViewBindings.findChildViewById(rootView, id);
      if (llLaptopStatus == null) {
        break missingId;
      }

      // There is no id check here because the root is reused, and id still holds ll_laptop_status;
      // a wrong root type therefore surfaces as ClassCastException, not as the missing-view
      // message.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      // scroll_view is bound as the miuix NestedScrollView, so a different scroll class at this id
      // would throw ClassCastException on assignment.
      id = R.id.scroll_view;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // This id is camelCase, unlike the snake_case ids around it, and it must match the layout
      // exactly.
      id = R.id.springBackLayout;
      SpringBackLayout springBackLayout = ViewBindings.findChildViewById(rootView, id);
      if (springBackLayout == null) {
        break missingId;
      }

      id = R.id.tv_laptop_battery;
      TextView tvLaptopBattery = ViewBindings.findChildViewById(rootView, id);
      if (tvLaptopBattery == null) {
        break missingId;
      }

      id = R.id.tv_laptop_cpu;
      TextView tvLaptopCpu = ViewBindings.findChildViewById(rootView, id);
      if (tvLaptopCpu == null) {
        break missingId;
      }

      id = R.id.tv_laptop_name;
      TextView tvLaptopName = ViewBindings.findChildViewById(rootView, id);
      if (tvLaptopName == null) {
        break missingId;
      }

      id = R.id.tv_laptop_status;
      TextView tvLaptopStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLaptopStatus == null) {
        break missingId;
      }

      id = R.id.tv_laptop_wifi;
      TextView tvLaptopWifi = ViewBindings.findChildViewById(rootView, id);
      if (tvLaptopWifi == null) {
        break missingId;
      }

      // The first argument repeats the cast done for rootLayout, so both fields hold the same
      // view.
      return new ActivityLaptopBinding((ConstraintLayout) rootView, btnEnterMain,
          btnHibernateAwaken, btnSetting, btnTurnOnOff, clBtnHibernateAwaken, clBtnTurnOnOff,
          imgLaptop, ivLoadingHibernateAwaken, ivLoadingTurnOnOff, llContent, llControlBtn,
          llLaptopStatus, rootLayout, scrollView, springBackLayout, tvLaptopBattery, tvLaptopCpu,
          tvLaptopName, tvLaptopStatus, tvLaptopWifi);
    }
    // The message carries the full resource name of the id whose lookup failed, and it is thrown
    // as a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
