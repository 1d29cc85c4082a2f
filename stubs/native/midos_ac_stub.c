/*
 * Stand-in for the offline engine: the maker's native library "midos-ac" is not rebuilt here.
 * This small JNI library implements the native methods declared in cz.aldetor.cpsk.wrp.* and
 * cz.aldetor.cpsk.cpp.CppUtils over the plain text data file src/main/assets/ac/cpsk.ac (its
 * format is described at the top of that file). Built by build.sh with the machine's gcc.
 *
 * Handles: every jlong is a pointer to one of the structs below (data file, algorithm, result
 * list), to a malloc'd UTF-8 string (the "...S" getters, CppStringUtils) or to a Loc. Each is
 * freed by the matching dispose. Locations are integer microdegrees: x = latitude, y = longitude.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int x, y; } Loc;
typedef struct { char *id, *name, *city, *url, *transfer; int type, flags; Loc sw, ne; } Tt;
typedef struct { int tt, id, sub; char *text; } Item;
typedef struct { int tt, flags, trflags, listid; char *name, *district, *country; Loc loc; } Obj;
typedef struct { char *id, *plugin, *text; int lang; } Cls;
typedef struct {
	int version;
	char hash[9];
	Tt *tts; int ntt;
	Item *veh; int nveh;
	Item *ag; int nag;
	Item *sms; int nsms;
	Obj *objs; int nobj;
	Cls *cls; int ncls;
	char *buf;
} DataFile;
typedef struct { DataFile *df; int ttInd; } Alg;
typedef struct { int n, tt; int *obj; int *type; } List;

#define P(x) ((void *) (intptr_t) (x))
#define H(x) ((jlong) (intptr_t) (x))
#define FN(cls, name) JNICALL Java_cz_aldetor_cpsk_##cls##_##name

/* ---- helpers ---- */

static char *dupstr(const char *s)
{
	char *r = malloc(strlen(s ? s : "") + 1);
	strcpy(r, s ? s : "");
	return r;
}

static uint32_t crc32(const unsigned char *p, size_t n)
{
	uint32_t c = 0xFFFFFFFFu;
	for (size_t i = 0; i < n; i++) {
		c ^= p[i];
		for (int k = 0; k < 8; k++)
			c = (c >> 1) ^ (0xEDB88320u & (0u - (c & 1u)));
	}
	return ~c;
}

static char *readfile(const char *path, size_t *len)
{
	FILE *f = fopen(path, "rb");
	if (!f)
		return NULL;
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	fseek(f, 0, SEEK_SET);
	char *b = malloc(n + 1);
	if (fread(b, 1, n, f) != (size_t) n) {
		free(b);
		fclose(f);
		return NULL;
	}
	b[n] = 0;
	fclose(f);
	*len = n;
	return b;
}

/* Checks the trailing "CRC|xxxxxxxx" line against the CRC-32 of everything before it; on
 * success copies the stored value into hash (9 bytes). */
static int checkcrc(const char *b, size_t n, char *hash)
{
	const char *m = strstr(b, "\nCRC|");
	if (!m || b + n - m < 13)
		return 0;
	char want[9];
	memcpy(want, m + 5, 8);
	want[8] = 0;
	char got[9];
	snprintf(got, sizeof got, "%08x", crc32((const unsigned char *) b, m + 1 - b));
	if (strcmp(want, got) != 0)
		return 0;
	if (hash)
		strcpy(hash, got);
	return 1;
}

/* Splits s in place at '|' into at most max fields; returns the count. */
static int split(char *s, char **f, int max)
{
	int n = 0;
	f[n++] = s;
	for (char *p = s; *p && n < max; p++)
		if (*p == '|') {
			*p = 0;
			f[n++] = p + 1;
		}
	return n;
}

static Loc mkloc(const char *lat, const char *lon)
{
	Loc l = { (int) lround(atof(lat) * 1e6), (int) lround(atof(lon) * 1e6) };
	return l;
}

#define GROW(arr, n) arr = realloc(arr, sizeof(*(arr)) * ((n) + 1))

static DataFile *parse(char *b)
{
	DataFile *d = calloc(1, sizeof *d);
	d->buf = b;
	char *save = NULL;
	for (char *line = strtok_r(b, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
		char *f[16];
		size_t l = strlen(line);
		if (l && line[l - 1] == '\r')
			line[l - 1] = 0;
		if (line[0] == '#' || !line[0])
			continue;
		int n = split(line, f, 16);
		if (!strcmp(f[0], "MIDOSAC") && n >= 2) {
			d->version = atoi(f[1]);
		} else if (!strcmp(f[0], "T") && n >= 12) {
			GROW(d->tts, d->ntt);
			Tt *t = &d->tts[d->ntt++];
			t->id = f[1]; t->name = f[2]; t->city = f[3]; t->url = f[4];
			t->type = atoi(f[5]); t->flags = atoi(f[6]); t->transfer = f[7];
			t->sw = mkloc(f[8], f[9]);
			t->ne = mkloc(f[10], f[11]);
		} else if ((!strcmp(f[0], "V") && n >= 5) || (!strcmp(f[0], "A") && n >= 3) || (!strcmp(f[0], "S") && n >= 3)) {
			Item it = { atoi(f[1]), 0, 0, NULL };
			if (f[0][0] == 'V') {
				it.id = atoi(f[2]); it.sub = atoi(f[3]); it.text = f[4];
				GROW(d->veh, d->nveh);
				d->veh[d->nveh++] = it;
			} else if (f[0][0] == 'A') {
				it.text = f[2];
				GROW(d->ag, d->nag);
				d->ag[d->nag++] = it;
			} else {
				it.text = f[2];
				GROW(d->sms, d->nsms);
				d->sms[d->nsms++] = it;
			}
		} else if (!strcmp(f[0], "O") && n >= 10) {
			GROW(d->objs, d->nobj);
			Obj *o = &d->objs[d->nobj++];
			o->tt = atoi(f[1]); o->name = f[2]; o->flags = atoi(f[3]); o->trflags = atoi(f[4]);
			o->listid = atoi(f[5]); o->loc = mkloc(f[6], f[7]); o->district = f[8]; o->country = f[9];
		} else if (!strcmp(f[0], "C") && n >= 5) {
			GROW(d->cls, d->ncls);
			Cls *c = &d->cls[d->ncls++];
			c->id = f[1]; c->lang = atoi(f[2]); c->plugin = f[3]; c->text = f[4];
		}
	}
	return d;
}

static void freedf(DataFile *d)
{
	free(d->tts); free(d->veh); free(d->ag); free(d->sms); free(d->objs); free(d->cls);
	free(d->buf);
	free(d);
}

/* Folds a UTF-8 string to lower-case ASCII letters, dropping Czech diacritics, so that "hradis"
 * finds "Hradiště" and "mlyn" finds "Mlýnek". */
static void fold(const char *s, char *out, size_t max)
{
	static const char *from[] = { "á","č","ď","é","ě","í","ň","ó","ř","š","ť","ú","ů","ý","ž",
		"Á","Č","Ď","É","Ě","Í","Ň","Ó","Ř","Š","Ť","Ú","Ů","Ý","Ž", NULL };
	static const char to[] = "acdeeinorstuuyzACDEEINORSTUUYZ";
	size_t o = 0;
	while (*s && o + 1 < max) {
		int done = 0;
		for (int i = 0; from[i]; i++) {
			size_t l = strlen(from[i]);
			if (!strncmp(s, from[i], l)) {
				out[o++] = (char) (to[i] | 0x20);
				s += l;
				done = 1;
				break;
			}
		}
		if (!done) {
			char c = *s++;
			out[o++] = (c >= 'A' && c <= 'Z') ? (char) (c | 0x20) : c;
		}
	}
	out[o] = 0;
}

/* 2: the name starts with the mask, 1: a later word of it does, 0: no match. */
static int matchrank(const char *name, const char *mask)
{
	char n[256], m[256];
	fold(name, n, sizeof n);
	fold(mask, m, sizeof m);
	size_t l = strlen(m);
	if (!strncmp(n, m, l))
		return 2;
	for (const char *p = n; *p; p++)
		if ((*p == ' ' || *p == '-' || *p == ',') && !strncmp(p + 1, m, l))
			return 1;
	return 0;
}

static int exact(const char *name, const char *mask)
{
	char n[256], m[256];
	fold(name, n, sizeof n);
	fold(mask, m, sizeof m);
	return !strcmp(n, m);
}

/*
 * The mask as the app builds it from a place with its region (CrwsObjectName's
 * getNameWithCountryAndRegionShortcuts): the name, ", " and the district, the country or
 * "district, country". Ranks the name part as a plain mask (exact or by matchrank) when the rest
 * names the object's own district, country or both; 0 otherwise.
 */
static int matchregion(const Obj *o, const char *mask, int isExact)
{
	char both[256], name[256];
	snprintf(both, sizeof both, "%s, %s", o->district, o->country);
	for (const char *p = strstr(mask, ", "); p; p = strstr(p + 1, ", ")) {
		const char *r = p + 2;
		if (!((*o->district && exact(o->district, r)) || (*o->country && exact(o->country, r))
				|| (*o->district && *o->country && exact(both, r))) || (size_t) (p - mask) >= sizeof name)
			continue;
		memcpy(name, mask, p - mask);
		name[p - mask] = 0;
		int rank = isExact ? (exact(o->name, name) ? 2 : 0) : matchrank(o->name, name);
		if (rank > 0)
			return rank;
	}
	return 0;
}

static int objInTt(const Obj *o, int tt)
{
	return o->tt < 0 || o->tt == tt;
}

static int inbox(Loc p, Loc sw, Loc ne)
{
	return p.x >= sw.x && p.x <= ne.x && p.y >= sw.y && p.y <= ne.y;
}

static jlong strh(const char *s)
{
	return H(dupstr(s));
}

/* ---- cz.aldetor.cpsk.cpp.CppUtils ---- */

JNIEXPORT jlong FN(cpp_CppUtils_00024CppStringUtils, nativeCreate)(JNIEnv *env, jclass c, jstring s)
{
	if (!s)
		return 0;
	const char *u = (*env)->GetStringUTFChars(env, s, NULL);
	jlong r = strh(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	return r;
}

JNIEXPORT jstring FN(cpp_CppUtils_00024CppStringUtils, nativeGet)(JNIEnv *env, jclass c, jlong p)
{
	return (*env)->NewStringUTF(env, p ? (const char *) P(p) : "");
}

JNIEXPORT void FN(cpp_CppUtils_00024CppStringUtils, nativeDispose)(JNIEnv *env, jclass c, jlong p)
{
	free(P(p));
}

JNIEXPORT jlong FN(cpp_CppUtils_00024CppLocationUtils, nativeCreate)(JNIEnv *env, jclass c, jint x, jint y)
{
	Loc *l = malloc(sizeof *l);
	l->x = x;
	l->y = y;
	return H(l);
}

JNIEXPORT jint FN(cpp_CppUtils_00024CppLocationUtils, nativeGetX)(JNIEnv *env, jclass c, jlong p)
{
	return ((Loc *) P(p))->x;
}

JNIEXPORT jint FN(cpp_CppUtils_00024CppLocationUtils, nativeGetY)(JNIEnv *env, jclass c, jlong p)
{
	return ((Loc *) P(p))->y;
}

JNIEXPORT void FN(cpp_CppUtils_00024CppLocationUtils, nativeDispose)(JNIEnv *env, jclass c, jlong p)
{
	free(P(p));
}

/* ---- cz.aldetor.cpsk.wrp.WrpUtility ---- */

JNIEXPORT jboolean FN(wrp_WrpUtility, checkTimetableCRC)(JNIEnv *env, jclass c, jlong path)
{
	size_t n;
	char *b = readfile((const char *) P(path), &n);
	int ok = b && checkcrc(b, n, NULL);
	free(b);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean FN(wrp_WrpUtility, checkSameHash)(JNIEnv *env, jclass c, jlong path, jbyteArray hash)
{
	size_t n;
	char h[9];
	char *b = readfile((const char *) P(path), &n);
	int ok = b && checkcrc(b, n, h) && hash && (*env)->GetArrayLength(env, hash) == 8;
	free(b);
	if (ok) {
		jbyte got[8];
		(*env)->GetByteArrayRegion(env, hash, 0, 8, got);
		ok = !memcmp(got, h, 8);
	}
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- cz.aldetor.cpsk.wrp.WrpFileDef ---- */

/* result codes written to the Utility.JniInt: 0 ok, 1 file not found, 2 incompatible file */
JNIEXPORT jlong FN(wrp_WrpFileDef, create)(JNIEnv *env, jclass c, jlong path, jobject result)
{
	size_t n;
	int code = 0;
	DataFile *d = NULL;
	char h[9];
	char *b = readfile((const char *) P(path), &n);
	if (!b)
		code = 1;
	else if (strncmp(b, "MIDOSAC|", 8) || !checkcrc(b, n, h)) {
		code = 2;
		free(b);
	} else {
		d = parse(b);
		strcpy(d->hash, h);
	}
	if (result) {
		jclass rc = (*env)->GetObjectClass(env, result);
		jfieldID fid = (*env)->GetFieldID(env, rc, "value", "I");
		if (fid)
			(*env)->SetIntField(env, result, fid, code);
	}
	return H(d);
}

JNIEXPORT void FN(wrp_WrpFileDef, dispose)(JNIEnv *env, jclass c, jlong p)
{
	if (p)
		freedf(P(p));
}

#define DF ((DataFile *) P(p))

JNIEXPORT jint FN(wrp_WrpFileDef, getDataVersion)(JNIEnv *env, jclass c, jlong p) { return DF->version; }
JNIEXPORT jint FN(wrp_WrpFileDef, getHashLength)(JNIEnv *env, jclass c, jlong p) { return 8; }

JNIEXPORT void FN(wrp_WrpFileDef, getHash)(JNIEnv *env, jclass c, jlong p, jbyteArray out)
{
	(*env)->SetByteArrayRegion(env, out, 0, 8, (const jbyte *) DF->hash);
}

JNIEXPORT jint FN(wrp_WrpFileDef_00024WrpClassDescriptions, getCount)(JNIEnv *env, jclass c, jlong p) { return DF->ncls; }
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpClassDescriptions, getIdS)(JNIEnv *env, jclass c, jlong p, jint i) { return strh(DF->cls[i].id); }
JNIEXPORT jint FN(wrp_WrpFileDef_00024WrpClassDescriptions, getLang)(JNIEnv *env, jclass c, jlong p, jint i) { return DF->cls[i].lang; }
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpClassDescriptions, getPluginS)(JNIEnv *env, jclass c, jlong p, jint i) { return strh(DF->cls[i].plugin); }
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpClassDescriptions, getTextS)(JNIEnv *env, jclass c, jlong p, jint i) { return strh(DF->cls[i].text); }

#define TT(i) (&DF->tts[i])
#define LOCH(l) ({ Loc *r_ = malloc(sizeof *r_); *r_ = (l); H(r_); })

JNIEXPORT jint FN(wrp_WrpFileDef_00024WrpTts, getCount)(JNIEnv *env, jclass c, jlong p) { return DF->ntt; }
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpTts, getIdS)(JNIEnv *env, jclass c, jlong p, jint i) { return strh(TT(i)->id); }
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpTts, getNameS)(JNIEnv *env, jclass c, jlong p, jint i) { return strh(TT(i)->name); }
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpTts, getURLNameS)(JNIEnv *env, jclass c, jlong p, jint i) { return strh(TT(i)->url); }
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpTts, getTransferFromIdS)(JNIEnv *env, jclass c, jlong p, jint i) { return strh(TT(i)->transfer); }
JNIEXPORT jint FN(wrp_WrpFileDef_00024WrpTts, getType)(JNIEnv *env, jclass c, jlong p, jint i) { return TT(i)->type; }
JNIEXPORT jint FN(wrp_WrpFileDef_00024WrpTts, getFlags)(JNIEnv *env, jclass c, jlong p, jint i) { return TT(i)->flags; }
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpTts, getSwBoundLoc)(JNIEnv *env, jclass c, jlong p, jint i) { return LOCH(TT(i)->sw); }
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpTts, getNeBoundLoc)(JNIEnv *env, jclass c, jlong p, jint i) { return LOCH(TT(i)->ne); }
JNIEXPORT jboolean FN(wrp_WrpFileDef_00024WrpTts, hasPolygon)(JNIEnv *env, jclass c, jlong p, jint i) { return JNI_FALSE; }

/* A timetable index below 0 (no timetable) gives an empty city. */
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpTts, getCityS)(JNIEnv *env, jclass c, jlong p, jint i)
{
	return strh(i >= 0 && i < DF->ntt ? TT(i)->city : "");
}

JNIEXPORT jboolean FN(wrp_WrpFileDef_00024WrpTts, containsLocPoint)(JNIEnv *env, jclass c, jlong p, jint i, jint x, jint y)
{
	Loc l = { x, y };
	return inbox(l, TT(i)->sw, TT(i)->ne) ? JNI_TRUE : JNI_FALSE;
}

static int nth(const Item *a, int n, int tt, int k)
{
	for (int i = 0; i < n; i++)
		if (a[i].tt == tt && k-- == 0)
			return i;
	return -1;
}

static int count(const Item *a, int n, int tt)
{
	int r = 0;
	for (int i = 0; i < n; i++)
		r += a[i].tt == tt;
	return r;
}

JNIEXPORT jint FN(wrp_WrpFileDef_00024WrpTts_00024WrpAgencies, getCount)(JNIEnv *env, jclass c, jlong p, jint tt) { return count(DF->ag, DF->nag, tt); }
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpTts_00024WrpAgencies, getNameS)(JNIEnv *env, jclass c, jlong p, jint tt, jint i) { return strh(DF->ag[nth(DF->ag, DF->nag, tt, i)].text); }
JNIEXPORT jint FN(wrp_WrpFileDef_00024WrpTts_00024WrpSmsTickets, getCount)(JNIEnv *env, jclass c, jlong p, jint tt) { return count(DF->sms, DF->nsms, tt); }
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpTts_00024WrpSmsTickets, getTextS)(JNIEnv *env, jclass c, jlong p, jint tt, jint i) { return strh(DF->sms[nth(DF->sms, DF->nsms, tt, i)].text); }
JNIEXPORT jint FN(wrp_WrpFileDef_00024WrpTts_00024WrpVehicles, getCount)(JNIEnv *env, jclass c, jlong p, jint tt) { return count(DF->veh, DF->nveh, tt); }
JNIEXPORT jint FN(wrp_WrpFileDef_00024WrpTts_00024WrpVehicles, getId)(JNIEnv *env, jclass c, jlong p, jint tt, jint i) { return DF->veh[nth(DF->veh, DF->nveh, tt, i)].id; }
JNIEXPORT jboolean FN(wrp_WrpFileDef_00024WrpTts_00024WrpVehicles, getIsSubcategory)(JNIEnv *env, jclass c, jlong p, jint tt, jint i) { return DF->veh[nth(DF->veh, DF->nveh, tt, i)].sub ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpTts_00024WrpVehicles, getTextS)(JNIEnv *env, jclass c, jlong p, jint tt, jint i) { return strh(DF->veh[nth(DF->veh, DF->nveh, tt, i)].text); }

#define OB(i) (&DF->objs[i])

/* Objects of the timetable tt, including the shared ones (timetable -1). */
JNIEXPORT jint FN(wrp_WrpFileDef_00024WrpTts_00024WrpAcObjs, getCount)(JNIEnv *env, jclass c, jlong p, jint tt)
{
	int r = 0;
	for (int i = 0; i < DF->nobj; i++)
		r += objInTt(OB(i), tt);
	return r;
}

JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpTts_00024WrpAcObjs, getNameS)(JNIEnv *env, jclass c, jlong p, jint i) { return strh(OB(i)->name); }
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpTts_00024WrpAcObjs, getCountryS)(JNIEnv *env, jclass c, jlong p, jint i) { return strh(OB(i)->country); }
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpTts_00024WrpAcObjs, getDistrictS)(JNIEnv *env, jclass c, jlong p, jint i) { return strh(OB(i)->district); }
JNIEXPORT jint FN(wrp_WrpFileDef_00024WrpTts_00024WrpAcObjs, getFlags)(JNIEnv *env, jclass c, jlong p, jint i) { return OB(i)->flags; }
JNIEXPORT jint FN(wrp_WrpFileDef_00024WrpTts_00024WrpAcObjs, getListId)(JNIEnv *env, jclass c, jlong p, jint i) { return OB(i)->listid; }
JNIEXPORT jint FN(wrp_WrpFileDef_00024WrpTts_00024WrpAcObjs, getTrTypeIdFlags)(JNIEnv *env, jclass c, jlong p, jint i) { return OB(i)->trflags; }
JNIEXPORT jint FN(wrp_WrpFileDef_00024WrpTts_00024WrpAcObjs, getTtId)(JNIEnv *env, jclass c, jlong p, jint i) { return OB(i)->tt; }
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpTts_00024WrpAcObjs, getLocPointLoc)(JNIEnv *env, jclass c, jlong p, jint i) { return LOCH(OB(i)->loc); }

/* A point object has no extent: its bounds are the point itself. */
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpTts_00024WrpAcObjs, getSwBoundLoc)(JNIEnv *env, jclass c, jlong p, jint i) { return LOCH(OB(i)->loc); }
JNIEXPORT jlong FN(wrp_WrpFileDef_00024WrpTts_00024WrpAcObjs, getNeBoundLoc)(JNIEnv *env, jclass c, jlong p, jint i) { return LOCH(OB(i)->loc); }

/* ---- cz.aldetor.cpsk.wrp.WrpAcAlg ---- */

JNIEXPORT jlong FN(wrp_WrpAcAlg, create)(JNIEnv *env, jclass c, jlong df, jint ttInd)
{
	Alg *a = malloc(sizeof *a);
	a->df = P(df);
	a->ttInd = ttInd;
	return H(a);
}

JNIEXPORT void FN(wrp_WrpAcAlg, dispose)(JNIEnv *env, jclass c, jlong p)
{
	free(P(p));
}

static Loc g_cur;
static int g_hascur;
static const Obj *g_objs;

static double dist2(Loc a, Loc b)
{
	double dx = a.x - b.x, dy = a.y - b.y;
	return dx * dx + dy * dy;
}

/* Ranked entries: higher rank first, then (with a current location) nearer first, then by name. */
typedef struct { int obj, rank; } Hit;

static int cmphit(const void *a, const void *b)
{
	const Hit *x = a, *y = b;
	if (x->rank != y->rank)
		return y->rank - x->rank;
	if (g_hascur) {
		double d = dist2(g_objs[x->obj].loc, g_cur) - dist2(g_objs[y->obj].loc, g_cur);
		if (d != 0)
			return d < 0 ? -1 : 1;
	}
	return strcmp(g_objs[x->obj].name, g_objs[y->obj].name);
}

/*
 * mask: text typed by the user; a leading '!' asks for the exact name; " " (one space) lists all,
 * and so does an empty mask with a location (the places around it, nearest first); a name with
 * its district or country shortcut after ", " finds that name in that district or country.
 * loc: current location or 0; district, country: filters when not empty; maxCount: list limit;
 * listId: filter when above 0. Only objects of the algorithm's timetable and shared ones match.
 */
JNIEXPORT jlong FN(wrp_WrpAcAlg, getSuggestionListPtr)(JNIEnv *env, jclass c, jlong p, jlong maskP, jint mode,
		jlong locP, jlong districtP, jlong countryP, jint maxCount, jint flagsB, jint listId)
{
	Alg *a = P(p);
	DataFile *d = a->df;
	const char *mask = maskP ? (const char *) P(maskP) : "";
	const char *district = districtP ? (const char *) P(districtP) : "";
	const char *country = countryP ? (const char *) P(countryP) : "";
	int isExact = mask[0] == '!';
	int all = !strcmp(mask, " ") || (!*mask && locP);
	if (isExact)
		mask++;
	Hit *hits = malloc(sizeof(Hit) * (d->nobj + 1));
	int n = 0;
	for (int i = 0; i < d->nobj; i++) {
		const Obj *o = &d->objs[i];
		if (!objInTt(o, a->ttInd))
			continue;
		if (*district && strcmp(district, o->district))
			continue;
		if (*country && strcmp(country, o->country))
			continue;
		if (listId > 0 && o->listid != listId)
			continue;
		int rank = all ? 1 : isExact ? (exact(o->name, mask) ? 2 : 0) : (*mask ? matchrank(o->name, mask) : 0);
		if (rank == 0 && !all)
			rank = matchregion(o, mask, isExact);
		if (rank > 0) {
			hits[n].obj = i;
			hits[n++].rank = rank;
		}
	}
	g_hascur = locP != 0;
	if (g_hascur)
		g_cur = *(Loc *) P(locP);
	g_objs = d->objs;
	qsort(hits, n, sizeof(Hit), cmphit);
	if (maxCount > 0 && n > maxCount)
		n = maxCount;
	List *l = calloc(1, sizeof *l);
	l->n = n;
	l->tt = a->ttInd;
	l->obj = malloc(sizeof(int) * (n + 1));
	l->type = malloc(sizeof(int) * (n + 1));
	for (int i = 0; i < n; i++) {
		l->obj[i] = hits[i].obj;
		/* 2 = nearby object when listing all around a location, else 0 = no type */
		l->type[i] = all && g_hascur ? 2 : 0;
	}
	free(hits);
	return H(l);
}

static void freelist(jlong p)
{
	List *l = P(p);
	if (!l)
		return;
	free(l->obj);
	free(l->type);
	free(l);
}

JNIEXPORT void FN(wrp_WrpAcAlg_00024WrpSuggestionList, dispose)(JNIEnv *env, jclass c, jlong p) { freelist(p); }
JNIEXPORT jint FN(wrp_WrpAcAlg_00024WrpSuggestionList, getCount)(JNIEnv *env, jclass c, jlong p) { return ((List *) P(p))->n; }
JNIEXPORT jint FN(wrp_WrpAcAlg_00024WrpSuggestionList, getAcObjInd)(JNIEnv *env, jclass c, jlong p, jint i) { return ((List *) P(p))->obj[i]; }
JNIEXPORT jint FN(wrp_WrpAcAlg_00024WrpSuggestionList, getSuggestionType)(JNIEnv *env, jclass c, jlong p, jint i) { return ((List *) P(p))->type[i]; }
JNIEXPORT jint FN(wrp_WrpAcAlg_00024WrpSuggestionList, getTtId)(JNIEnv *env, jclass c, jlong p, jint i) { return ((List *) P(p))->tt; }

/* ---- cz.aldetor.cpsk.wrp.WrpAcMapAlg ---- */

/* Objects of the timetable inside the box; 0 (no list) when more than limit lie there. */
JNIEXPORT jlong FN(wrp_WrpAcMapAlg, getObjectListPtr)(JNIEnv *env, jclass c, jlong p, jint tt, jint flags,
		jlong swP, jlong neP, jint limit)
{
	DataFile *d = P(p);
	Loc sw = *(Loc *) P(swP), ne = *(Loc *) P(neP);
	List *l = calloc(1, sizeof *l);
	l->tt = tt;
	l->obj = malloc(sizeof(int) * (d->nobj + 1));
	l->type = calloc(d->nobj + 1, sizeof(int));
	for (int i = 0; i < d->nobj; i++)
		if (objInTt(&d->objs[i], tt) && inbox(d->objs[i].loc, sw, ne))
			l->obj[l->n++] = i;
	if (l->n > limit) {
		freelist(H(l));
		return 0;
	}
	return H(l);
}

JNIEXPORT void FN(wrp_WrpAcMapAlg_00024WrpObjectList, dispose)(JNIEnv *env, jclass c, jlong p) { freelist(p); }
JNIEXPORT jint FN(wrp_WrpAcMapAlg_00024WrpObjectList, getCount)(JNIEnv *env, jclass c, jlong p) { return ((List *) P(p))->n; }
JNIEXPORT jint FN(wrp_WrpAcMapAlg_00024WrpObjectList, getAcObjInd)(JNIEnv *env, jclass c, jlong p, jint i) { return ((List *) P(p))->obj[i]; }
