/*
 * Binds the activity_login layout to typed view references. inflate builds the view tree from
 * R.layout.activity_login, optionally attaches it to a parent, and hands the root to bind. bind
 * looks up six child views by id and throws a NullPointerException naming the first one it cannot
 * find. The resulting object holds the root RelativeLayout plus those six views in final fields,
 * so a caller only ever receives a fully populated instance.
 */
package com.melrino.mipad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.melrino.mipad.R;

public final class ActivityLoginBinding implements ViewBinding {

   /**
    * Returned by getRoot. It is the view passed to bind, cast to RelativeLayout, so a layout whose
    * root is another type fails in bind with ClassCastException.
    */
   private final RelativeLayout rootView;

   public final TextView btnLogin;

   public final CheckBox cbPrivacyPolicy;

   public final LinearLayout ll;

   public final LinearLayout llButtons;

   public final TextView tvPrivacyPolicy;

   public final ViewPager2 vpGuide;

   /**
    * Private, so instances come only from bind, which has already rejected every null lookup
    * before calling this.
    */
   private ActivityLoginBinding(RelativeLayout rootView, TextView btnLogin, CheckBox cbPrivacyPolicy, LinearLayout ll, LinearLayout llButtons, TextView tvPrivacyPolicy, ViewPager2 vpGuide) {
      this.rootView = rootView;
      this.btnLogin = btnLogin;
      this.cbPrivacyPolicy = cbPrivacyPolicy;
      this.ll = ll;
      this.llButtons = llButtons;
      this.tvPrivacyPolicy = tvPrivacyPolicy;
      this.vpGuide = vpGuide;
   }

   @Override
   @NonNull
   public RelativeLayout getRoot() {
      return rootView;
   }

   @NonNull
   public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   /**
    * The parent is passed to the inflater with attach set to false, so it only supplies layout
    * parameters. Attaching happens later through addView, which requires a non-null parent
    * whenever attachToParent is true.
    */
   @NonNull
   public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      View root = inflater.inflate(R.layout.activity_login, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      return bind(root);
   }

   @NonNull
   public static ActivityLoginBinding bind(@NonNull View rootView) {
      // The body of this method is generated in a way you would not otherwise write.
      int id;
      // Each step writes its id before searching. After a break, id therefore still holds the
      // first view, in this order, that could not be found.
      missingId: {
         id = R.id.btn_login;
         TextView btnLogin = ViewBindings.findChildViewById(rootView, id);
         if (btnLogin == null) {
            break missingId;
         }

         id = R.id.cb_privacy_policy;
         CheckBox cbPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
         if (cbPrivacyPolicy == null) {
            break missingId;
         }

         id = R.id.ll;
         LinearLayout ll = ViewBindings.findChildViewById(rootView, id);
         if (ll == null) {
            break missingId;
         }

         id = R.id.ll_buttons;
         LinearLayout llButtons = ViewBindings.findChildViewById(rootView, id);
         if (llButtons == null) {
            break missingId;
         }

         id = R.id.tv_privacy_policy;
         TextView tvPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
         if (tvPrivacyPolicy == null) {
            break missingId;
         }

         id = R.id.vp_guide;
         ViewPager2 vpGuide = ViewBindings.findChildViewById(rootView, id);
         if (vpGuide == null) {
            break missingId;
         }

         return new ActivityLoginBinding((RelativeLayout) rootView, btnLogin, cbPrivacyPolicy, ll,
             llButtons, tvPrivacyPolicy, vpGuide);
      }
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
