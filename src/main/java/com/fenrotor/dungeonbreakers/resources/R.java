package com.fenrotor.dungeonbreakers.resources;

	public final class R 
	{
		public static final class drawable 
		{
			public static final int app_icon_noti = 0x7f020002;
		}

		public static final class mipmap 
		{
			public static final int app_icon = 0x7f030000;
		}

		public static final class string 
		{
			public static final int app_name = 0x7f070000;
			public static final int txt_check_permission_phone_state = 2131165185;
			public static final int txt_check_permission_account = 2131165186;
			public static final int txt_check_permission_cloud = 2131165187;
			public static final int txt_check_permission_storage_movie = 2131165188;
			public static final int txt_check_permission_storage = 2131165189;
			public static final int txt_certificate_error = 2131165190;
			public static final int txt_certificate_untrusted = 2131165191;
			public static final int txt_certificate_expired = 2131165192;
			public static final int txt_certificate_mismatched = 2131165193;
			public static final int txt_certificate_valid = 2131165194;
			public static final int txt_certificate_message = 2131165195;
			public static final int txt_certificate_title = 2131165196;
			public static final int txt_certificate_ok = 2131165197;
			public static final int txt_certificate_cancel = 2131165198;
		}
		
		public static final class xml
		{
			public static final int file_path = 0x7f050000;
		}
	}
