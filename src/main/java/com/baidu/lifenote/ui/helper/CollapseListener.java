package com.baidu.lifenote.ui.helper;

import com.a.a.n;
import com.a.a.u;

/*package*/class CollapseListener implements u {

	private final HeaderBarController owner;

	/*package*/CollapseListener(final HeaderBarController owner) {
		this.owner = owner;
	}

	@Override
	public void a(n animator) {
		// Applies each value from the animator as the header height. The value is cast to Integer.
		int height = (Integer) animator.e();
		owner.setHeaderHeight(height);
	}

}
