package q.rorbin.verticaltablayout;

public final class R {
	private R() {
	}

	public static final class attr {
		public static final int indicator_color = 2130969021;
		public static final int indicator_corners = 2130969022;
		public static final int indicator_gravity = 2130969023;
		public static final int indicator_width = 2130969024;
		public static final int tab_height = 2130969812;
		public static final int tab_margin = 2130969813;
		public static final int tab_mode = 2130969814;

		private attr() {
		}
	}

	public static final class color {
		public static final int colorAccent = 2131099708;
		public static final int colorPrimary = 2131099709;
		public static final int colorPrimaryDark = 2131099710;

		private color() {
		}
	}

	public static final class drawable {
		public static final int man_01_none = 2131231160;
		public static final int man_01_pressed = 2131231161;
		public static final int man_02_none = 2131231162;
		public static final int man_02_pressed = 2131231163;
		public static final int man_03_none = 2131231164;
		public static final int man_03_pressed = 2131231165;
		public static final int man_04_none = 2131231166;
		public static final int man_04_pressed = 2131231167;

		private drawable() {
		}
	}

	public static final class id {
		public static final int fill = 2131362116;
		public static final int fixed = 2131362127;
		public static final int left = 2131362252;
		public static final int right = 2131362577;
		public static final int scrollable = 2131362614;

		private id() {
		}
	}

	public static final class layout {
		public static final int item_qtabview = 2131558650;

		private layout() {
		}
	}

	public static final class string {
		public static final int app_name = 2131886111;

		private string() {
		}
	}

	public static final class styleable {
		public static final int[] VerticalTabLayout = new int[] {
				2130969021, 2130969022, 2130969023, 2130969024, 2130969812, 2130969813, 2130969814
		};
		public static final int VerticalTabLayout_indicator_color = 0;
		public static final int VerticalTabLayout_indicator_corners = 1;
		public static final int VerticalTabLayout_indicator_gravity = 2;
		public static final int VerticalTabLayout_indicator_width = 3;
		public static final int VerticalTabLayout_tab_height = 4;
		public static final int VerticalTabLayout_tab_margin = 5;
		public static final int VerticalTabLayout_tab_mode = 6;

		private styleable() {
		}
	}
}
