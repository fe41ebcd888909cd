/*
 * Stand-in for the native Network Direct VPN engine (arr_ndjni.dll) behind NetworkDirectJNI.
 * It keeps one status code and one message. startVPN opens a TCP connection to the gateway
 * instead of a tunnel; logger, setBrowser, setProxy and setProxySettings print their arguments
 * on stderr.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define ARRAY_VPN_NOT_RUNNING 998
#define ARRAY_CONNECTED 1000
#define ARRAY_CONNECTING 1001
#define ARRAY_DISCONNECTED 1002
#define ARRAY_LOGOUT 1004
#define ARRAY_VPN_FAILED 1005

static int status = 0;
static char message[1024] = "";
static int tunnel = -1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;	/* the page's status detector reads the message meanwhile */

#define JNI(type, name) JNIEXPORT type JNICALL Java_net_zenlevik_netdirect_NetworkDirectJNI_##name

static const char *chars(JNIEnv *env, jstring s, char *buf, size_t size)
{
	const char *c;
	if (s == NULL)
		return strcpy(buf, "(null)");
	c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return buf;
}

static void set_message(const char *format, ...)
{
	va_list args;
	va_start(args, format);
	pthread_mutex_lock(&lock);
	vsnprintf(message, sizeof message, format, args);
	pthread_mutex_unlock(&lock);
	va_end(args);
}

static void close_tunnel(void)
{
	if (tunnel != -1)
		close(tunnel);
	tunnel = -1;
}

JNI(jboolean, initDLL)(JNIEnv *env, jobject self)
{
	status = ARRAY_VPN_NOT_RUNNING;
	set_message("Network Direct engine ready");
	return JNI_TRUE;
}

/* The applet hands its parameters over by position: gateway, port, session id, version, user,
 * Auto, UtilStr, SP cookies, Flags. */
JNI(jint, startVPN)(JNIEnv *env, jobject self, jstring url, jint port, jstring session,
		jstring version, jstring user, jint autoFlag, jstring util, jstring cookies, jint flags)
{
	char host[256], name[256], service[16];
	struct addrinfo hints, *addrs, *a;

	chars(env, url, host, sizeof host);
	chars(env, user, name, sizeof name);
	close_tunnel();
	if (autoFlag == 13) {
		status = ARRAY_LOGOUT;
		set_message("Logged out of %s", host);
		return 0;
	}
	memset(&hints, 0, sizeof hints);
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof service, "%d", (int)port);
	if (getaddrinfo(host, service, &hints, &addrs) == 0) {
		for (a = addrs; a != NULL && tunnel == -1; a = a->ai_next) {
			tunnel = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
			if (tunnel != -1 && connect(tunnel, a->ai_addr, a->ai_addrlen) != 0)
				close_tunnel();
		}
		freeaddrinfo(addrs);
	}
	if (tunnel == -1) {
		status = ARRAY_VPN_FAILED;
		set_message("Unable to reach the gateway %s:%d", host, (int)port);
		return 1;
	}
	status = ARRAY_CONNECTING;
	set_message("Connecting to %s:%d as \"%s\"", host, (int)port, name);
	return 0;
}

JNI(jint, stopVPN)(JNIEnv *env, jobject self)
{
	int running = tunnel != -1;
	close_tunnel();
	status = ARRAY_DISCONNECTED;
	set_message("Disconnected");
	return running ? 0 : 1;
}

JNI(jint, setProxy)(JNIEnv *env, jobject self, jstring addr, jint port)
{
	char buf[256];
	fprintf(stderr, "engine: setProxy %s %d\n", chars(env, addr, buf, sizeof buf), (int)port);
	return 0;
}

JNI(jint, uninstallVPN)(JNIEnv *env, jobject self, jstring name)
{
	char buf[256];
	close_tunnel();
	status = ARRAY_VPN_NOT_RUNNING;
	set_message("Network Direct %s uninstalled", chars(env, name, buf, sizeof buf));
	return 0;
}

JNI(void, logger)(JNIEnv *env, jobject self, jint level, jstring msg)
{
	char buf[1024];
	fprintf(stderr, "engine log %d: %s\n", (int)level, chars(env, msg, buf, sizeof buf));
}

/* A connection that was reached reports connected from the read after it was made. */
JNI(jint, getVPNStatus)(JNIEnv *env, jobject self)
{
	int current = status;
	if (status == ARRAY_CONNECTING) {
		status = ARRAY_CONNECTED;
		set_message("Connected");
	}
	return current;
}

JNI(jstring, getShareMemMSG)(JNIEnv *env, jobject self)
{
	jstring copy;
	pthread_mutex_lock(&lock);
	copy = (*env)->NewStringUTF(env, message);
	pthread_mutex_unlock(&lock);
	return copy;
}

JNI(jboolean, isDisconnected)(JNIEnv *env, jobject self)
{
	return status == ARRAY_DISCONNECTED;
}

JNI(jboolean, isVirtualDesktop)(JNIEnv *env, jobject self)
{
	return JNI_FALSE;
}

JNI(jboolean, isLogout)(JNIEnv *env, jobject self)
{
	return status == ARRAY_LOGOUT;
}

JNI(void, setBrowser)(JNIEnv *env, jobject self, jstring browser)
{
	char buf[256];
	fprintf(stderr, "engine: setBrowser %s\n", chars(env, browser, buf, sizeof buf));
}

JNI(void, setProxySettings)(JNIEnv *env, jobject self, jboolean required, jstring script,
		jstring server, jstring bypass, jint port, jint type)
{
	char s[1024], v[1024], b[1024];
	fprintf(stderr, "engine: setProxySettings required=%d script=%s server=%s bypass=%s port=%d type=%d\n",
		required, chars(env, script, s, sizeof s), chars(env, server, v, sizeof v),
		chars(env, bypass, b, sizeof b), (int)port, (int)type);
}

JNI(void, finalize)(JNIEnv *env, jobject self)
{
	close_tunnel();
	fprintf(stderr, "engine: released\n");
}

JNI(jboolean, isUserAdmin)(JNIEnv *env, jobject self)
{
	return geteuid() == 0;
}
