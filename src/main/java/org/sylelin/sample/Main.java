/*
 * Starts the Spring application context from applicationContext.xml and registers a JVM shutdown
 * hook that closes it.
 */
package org.sylelin.sample;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Main {

	public static void main(final String[] args) {
		new ClassPathXmlApplicationContext("applicationContext.xml").registerShutdownHook();
	}
}
