/*
 * Dispatches each request path of the form Class.method to a public static method of that class in
 * com.lf.lfbase.service. findMethod chooses the method by the number of arg request parameters.
 * service then fills the parameters from the request, the response, the session and the arg values
 * in order. It invokes the method and writes the result as text unless the result is null or the
 * response is already committed. Failures in lookup, conversion or the method itself become a 500
 * response with the cause's message.
 */
package com.lf.lfbase.service;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 页面入口：/emadmin/serve/类名.方法名 调用 com.lf.lfbase.service 中该类的公共静态方法。
 * 类型为 HttpServletRequest、HttpServletResponse、HttpSession 的参数得到请求、响应和会话，
 * 其余参数（String、int、boolean）依次取请求参数 arg 的各个值；重载的方法按 arg 的个数选取。
 * 返回值按 UTF-8 写回：String 原样，String[] 每个元素一行，其他用 toString()，void 不写；
 * 方法自己已写过响应（转向、图片、文件）时保留它写的内容。异常返回 500 和异常信息。
 */
public class FrontServlet extends HttpServlet {

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html;charset=UTF-8");
		// The leading slash is dropped. With no dot, the class name is empty and the whole path is
		// taken as the method name, so Class.forName fails and the request gets a 500.
		String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		int dot = path.lastIndexOf('.');
		String[] args = request.getParameterValues("arg");
		if (args == null) {
			args = new String[0];
		}
		Object result;
		try {
			Method method = findMethod(Class.forName("com.lf.lfbase.service." + path.substring(0, Math.max(dot, 0))),
					path.substring(dot + 1), args.length);
			Class<?>[] types = method.getParameterTypes();
			Object[] values = new Object[types.length];
			// next counts only the arg values used. findMethod matched the number of such
			// parameters to args.length, so next never runs past the array. Text that is not a
			// number fails in Integer.valueOf and gives a 500.
			for (int i = 0, next = 0; i < types.length; i++) {
				if (types[i] == HttpServletRequest.class) {
					values[i] = request;
				} else if (types[i] == HttpServletResponse.class) {
					values[i] = response;
				} else if (types[i] == HttpSession.class) {
					values[i] = request.getSession();
				} else if (types[i] == int.class || types[i] == Integer.class) {
					values[i] = Integer.valueOf(args[next++].trim());
				} else if (types[i] == boolean.class || types[i] == Boolean.class) {
					values[i] = Boolean.valueOf(args[next++].trim());
				} else {
					values[i] = args[next++];
				}
			}
			result = method.invoke(null, values);
		} catch (Throwable e) {
			// The wrapper from invoke is unwrapped so that the message is the called method's own
			// exception.
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			if (!response.isCommitted()) {
				response.setStatus(500);
				response.getWriter().print(cause.getMessage() == null ? cause.toString() : cause.getMessage());
			}
			cause.printStackTrace();
			return;
		}
		// void methods make invoke return null, so nothing is written.
		if (result == null || response.isCommitted()) {
			return;
		}
		String text;
		if (result instanceof String[]) {
			text = String.join("\n", (String[]) result);
		} else {
			text = result.toString();
		}
		try {
			// getWriter throws IllegalStateException once the method has used getOutputStream.
			response.getWriter().print(text);
		} catch (IllegalStateException e) {
			// 方法已用输出流写出了图片或文件
		}
	}

	private static Method findMethod(Class<?> type, String name, int argCount) throws NoSuchMethodException {
		// getMethods lists public methods only, in an unspecified order. When two overloads take
		// the same number of arg values, which one is picked depends on that order.
		for (Method method : type.getMethods()) {
			if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers())) {
				continue;
			}
			int count = 0;
			for (Class<?> parameter : method.getParameterTypes()) {
				if (parameter != HttpServletRequest.class && parameter != HttpServletResponse.class
						&& parameter != HttpSession.class) {
					count++;
				}
			}
			if (count == argCount) {
				return method;
			}
		}
		throw new NoSuchMethodException(type.getSimpleName() + "." + name + "，参数个数 " + argCount);
	}
}
