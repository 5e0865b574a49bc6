/*
 * Creates one user-service and one banner-service implementation when the class loads, and its
 * static getters hand those same instances to every caller.
 */
package com.belsanex.racc.ws.controller;

import com.belsanex.racc.ws.implementation.BannersImp;
import com.belsanex.racc.ws.implementation.UserImp;
import com.belsanex.racc.ws.interfaces.BannersI;
import com.belsanex.racc.ws.interfaces.UserI;

public class ControllerResolver {

	private static final UserI userService = new UserImp();

	private static final BannersI bannerService = new BannersImp();

	public static UserI getUserservice() {
		return userService;
	}

	public static BannersI getBannerservice() {
		return bannerService;
	}
}
