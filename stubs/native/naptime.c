/* Stand-in for libnaptime, the headband's native analysis library that com.allenex.hardware.jni.JNI
 * loads. Each batch of raw samples gives signal quality (amplitude), band powers (DFT, 1-30 Hz),
 * sleep and relax degrees averaged over a window, a Lempel-Ziv complexity, sleep stages, the sound
 * and wake signals, and brain-music pieces; finishAll sums the session up. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define MAXN 1024      /* samples kept per batch */
#define WIN 30         /* batches (about a second each) in the moving window */
#define EPOCH 30       /* batches per stored sleep state */
#define WARM 5         /* batches before music starts */
#define RAIL 0xFFFFFF  /* 24-bit samples */

static double fs = 250, buf[MAXN];
static int nbuf, batches, touched = 1, stopped;
static double manual;
/* last analysis */
static int quality, sound, awaken, stage, asleepRun;
static double hSleep[WIN], hRest[WIN], hLz[WIN], sleepCur, restCur, lzCur;
static int hPos, hCount;
/* session totals */
static double secs[3], relaxSum, sleepSum, epochSum;
static int good, epochN;
static double *vals; static int *recs; static int nrec, caprec;
static double fin[6];
/* music of the last batch */
static int npieces, pitch[3], pieceMs;
static double pan[3];

static double avg(const double *h) {
    double s = 0;
    for (int i = 0; i < hCount; i++) s += h[i];
    return hCount ? s / hCount : 0;
}

static int stageOf(double sleep) { return sleep >= 70 ? 2 : sleep >= 50 ? 1 : 0; }

static void storeEpoch(void) {
    if (!epochN) return;
    if (nrec == caprec) {
        caprec = caprec ? caprec * 2 : 64;
        vals = realloc(vals, caprec * sizeof *vals);
        recs = realloc(recs, caprec * sizeof *recs);
    }
    vals[nrec] = epochSum / epochN;
    recs[nrec] = stageOf(vals[nrec]);
    nrec++;
    epochSum = 0; epochN = 0;
}

/* Lempel-Ziv (1976) complexity of the signal cut at its mean, normalised so noise gives about 1. */
static double lempelZiv(const double *x, int n, double mean) {
    unsigned char s[MAXN];
    for (int j = 0; j < n; j++) s[j] = x[j] > mean;
    int i = 0, k = 1, l = 1, c = 1, kmax = 1;
    for (;;) {
        if (s[i + k - 1] == s[l + k - 1]) {
            if (l + ++k > n) { c++; break; }
        } else {
            if (k > kmax) kmax = k;
            if (++i == l) {
                c++; l += kmax;
                if (l + 1 > n) break;
                i = 0; kmax = 1;
            }
            k = 1;
        }
    }
    return c * log2(n) / n;
}

/* power of x at f Hz */
static double power(const double *x, int n, double f) {
    double re = 0, im = 0;
    for (int i = 0; i < n; i++) {
        re += x[i] * cos(2 * M_PI * f * i / fs);
        im += x[i] * sin(2 * M_PI * f * i / fs);
    }
    return re * re + im * im;
}

static void analyse(const double *raw, int n) {
    double x[MAXN], mean = 0, var = 0, lo = raw[0], hi = raw[0];
    int railed = 0;
    for (int i = 0; i < n; i++) {
        mean += raw[i];
        if (raw[i] < lo) lo = raw[i];
        if (raw[i] > hi) hi = raw[i];
        railed += raw[i] <= 0 || raw[i] >= RAIL;
    }
    mean /= n;
    for (int i = 0; i < n; i++) { x[i] = raw[i] - mean; var += x[i] * x[i]; }
    double sd = sqrt(var / n), ptp = hi - lo;
    /* flat, railed or untouched: no signal; large swings: movement */
    quality = (!touched || sd < 1 || railed > n / 10) ? 0 : ptp <= (1 << 20) ? 100 : (int)(100.0 * (1 << 20) / ptp);
    batches++;

    double band[4] = {0};   /* delta 1-3, theta 4-7, alpha 8-12, beta 13-30 Hz */
    for (int f = 1; f <= 30; f++) band[f <= 3 ? 0 : f <= 7 ? 1 : f <= 12 ? 2 : 3] += power(x, n, f);
    double total = band[0] + band[1] + band[2] + band[3] + 1e-12;
    if (quality >= 50) {
        hSleep[hPos] = 100 * (band[0] + band[1]) / total;
        hRest[hPos] = 100 * band[2] / (band[2] + band[3] + 1e-12);
        hLz[hPos] = fmin(100, 100 * lempelZiv(raw, n, mean));
        hPos = (hPos + 1) % WIN;
        if (hCount < WIN) hCount++;
        sleepCur = avg(hSleep); restCur = avg(hRest); lzCur = avg(hLz);
        stage = stageOf(sleepCur);
        relaxSum += restCur; sleepSum += sleepCur; good++;
        epochSum += sleepCur;
        if (++epochN == EPOCH) storeEpoch();
    }
    secs[stage] += n / fs;
    /* sleep signal once asleep for a window; a manual volume change means the user is awake */
    asleepRun = (stage && manual <= 0) ? asleepRun + 1 : 0;
    sound = asleepRun >= WIN ? 2 : 0;
    /* wake in light sleep after 10 minutes of sleep */
    awaken = (secs[1] + secs[2] >= 10 * 60 && stage == 1) ? 1 : 0;

    /* music: more and shorter pieces with more beta; pitch from alpha and each part's level, pan from its slope */
    npieces = 0;
    if (quality >= 50 && batches > WARM && !stopped) {
        double share = band[3] / total;
        npieces = 1 + (share > 0.3) + (share > 0.5);
        pieceMs = (int)(1000 * n / fs) / npieces;
        static const int scale[5] = {0, 2, 4, 7, 9};
        for (int p = 0; p < npieces; p++) {
            int a = p * n / npieces, b = (p + 1) * n / npieces;
            double m = 0;
            for (int i = a; i < b; i++) m += x[i];
            m /= (b - a);
            double z = fmax(-2, fmin(2, m / (sd + 1e-12)));
            int d = (int)fmax(0, fmin(15, lround(10 * band[2] / total + 2.5 * z + 3)));   /* pentatonic degree */
            pitch[p] = 48 + 12 * (d / 5) + scale[d % 5];    /* 48..84 */
            pan[p] = fmax(-1, fmin(1, (x[b - 1] - x[a]) / (4 * sd + 1e-12)));
        }
    }
}

JNIEXPORT jstring JNICALL Java_com_allenex_hardware_jni_JNI_getVersion(JNIEnv *env, jobject o) {
    return (*env)->NewStringUTF(env, "2.1.0");
}

JNIEXPORT void JNICALL Java_com_allenex_hardware_jni_JNI_initialize(JNIEnv *env, jobject o, jfloat rate) {
    /* small numbers name the headband generation: EEG 3.0 samples at 250 Hz, 2.0 at 256 Hz */
    fs = rate > 10 ? rate : rate == 3.0f ? 250 : 256;
    nbuf = batches = stopped = quality = sound = awaken = stage = asleepRun = hPos = hCount = good = epochN = nrec = 0;
    touched = 1; manual = 0;
    sleepCur = restCur = lzCur = relaxSum = sleepSum = epochSum = 0;
    memset(secs, 0, sizeof secs); memset(fin, 0, sizeof fin);
    npieces = 0;
}

JNIEXPORT void JNICALL Java_com_allenex_hardware_jni_JNI_appendRawData(JNIEnv *env, jobject o, jobject list) {
    jclass lc = (*env)->GetObjectClass(env, list);
    jmethodID size = (*env)->GetMethodID(env, lc, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, lc, "get", "(I)Ljava/lang/Object;");
    jmethodID dv = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Number"), "doubleValue", "()D");
    int n = (*env)->CallIntMethod(env, list, size);
    for (int i = 0; i < n && nbuf < MAXN; i++) {
        jobject d = (*env)->CallObjectMethod(env, list, get, i);
        buf[nbuf++] = (*env)->CallDoubleMethod(env, d, dv);
        (*env)->DeleteLocalRef(env, d);
    }
}

JNIEXPORT jboolean JNICALL Java_com_allenex_hardware_jni_JNI_rawDataToNapManager(JNIEnv *env, jobject o) {
    if (nbuf < 64) return JNI_FALSE;
    analyse(buf, nbuf);
    nbuf = 0;
    return JNI_TRUE;
}

static void setI(JNIEnv *env, jobject o, const char *name, int v) {
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"), v);
}

static void setD(JNIEnv *env, jobject o, const char *name, double v) {
    (*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "D"), v);
}

JNIEXPORT void JNICALL Java_com_allenex_hardware_jni_JNI_getAnalyzedDataPack(JNIEnv *env, jobject o, jobject dp) {
    setI(env, dp, "dataQuality", quality);
    setI(env, dp, "soundControl", sound);
    setI(env, dp, "awakenStatus", awaken);
    setD(env, dp, "sleepStatusMoveCurrent", sleepCur);
    setD(env, dp, "restStatusMoveCurrent", restCur);
    setD(env, dp, "lzComplexityMoveCurrent", lzCur);
}

/* MusicState: 0 unknown, 1 generating, 2 playing, 3 warming, 4 stopped */
JNIEXPORT jint JNICALL Java_com_allenex_hardware_jni_JNI_getMusicPieces(JNIEnv *env, jobject o, jobject list) {
    jclass pc = (*env)->FindClass(env, "com/allenex/hardware/jni/MusicPiece");
    jclass nc = (*env)->FindClass(env, "com/allenex/hardware/jni/NoteCommand");
    jclass al = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID add = (*env)->GetMethodID(env, al, "add", "(Ljava/lang/Object;)Z");
    jmethodID newPiece = (*env)->GetMethodID(env, pc, "<init>", "(I)V");
    jmethodID newNote = (*env)->GetMethodID(env, nc, "<init>", "(IIID)V");
    jfieldID notes = (*env)->GetFieldID(env, pc, "noteCommands", "Ljava/util/ArrayList;");
    for (int p = 0; p < npieces; p++) {
        jobject piece = (*env)->NewObject(env, pc, newPiece, pieceMs);
        jobject nl = (*env)->GetObjectField(env, piece, notes);
        for (int k = 0; k < 2; k++) {   /* relaxed: add the octave below */
            if (k && (restCur < 50 || pitch[p] - 12 < 48)) break;
            jobject note = (*env)->NewObject(env, nc, newNote, 1, pitch[p] - 12 * k, 2000, k ? -pan[p] : pan[p]);
            (*env)->CallBooleanMethod(env, nl, add, note);
            (*env)->DeleteLocalRef(env, note);
        }
        (*env)->CallBooleanMethod(env, list, add, piece);
        (*env)->DeleteLocalRef(env, nl);
        (*env)->DeleteLocalRef(env, piece);
    }
    int n = npieces;
    npieces = 0;
    if (stopped) return 4;
    if (quality < 50) return 0;
    if (batches <= WARM) return 3;
    return batches == WARM + 1 && n ? 1 : 2;
}

JNIEXPORT void JNICALL Java_com_allenex_hardware_jni_JNI_setTouchState(JNIEnv *env, jobject o, jboolean t) { touched = t; }

JNIEXPORT void JNICALL Java_com_allenex_hardware_jni_JNI_setManualOperated(JNIEnv *env, jobject o, jdouble m) {
    manual = m;
    if (m > 0) asleepRun = 0;
}

JNIEXPORT void JNICALL Java_com_allenex_hardware_jni_JNI_finishAll(JNIEnv *env, jobject o) {
    storeEpoch();
    stopped = 1;
    double relax = good ? relaxSum / good : 0, sleep = good ? sleepSum / good : 0;
    double slept = (secs[1] + secs[2]) / 60;
    fin[0] = secs[0] / 60; fin[1] = secs[1] / 60; fin[2] = secs[2] / 60;
    fin[3] = relax; fin[4] = sleep;
    fin[5] = fmin(100, 0.4 * relax + 0.3 * sleep + 30 * fmin(1, slept / 20));
}

JNIEXPORT void JNICALL Java_com_allenex_hardware_jni_JNI_getFinishDataPack(JNIEnv *env, jobject o, jobject dp) {
    static const char *names[6] = {"soberTime", "sleepLightTime", "sleepHeavyTime", "relaxDegree", "sleepDegree", "totalScore"};
    for (int i = 0; i < 6; i++) setD(env, dp, names[i], fin[i]);
    setI(env, dp, "sleepStateValueSize", nrec);
    setI(env, dp, "sleepStateRecordSize", nrec);
}

static jobject boxed(JNIEnv *env, int index, int count, int isDouble) {
    jclass al = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, al, (*env)->GetMethodID(env, al, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, al, "add", "(Ljava/lang/Object;)Z");
    jclass bc = (*env)->FindClass(env, isDouble ? "java/lang/Double" : "java/lang/Integer");
    jmethodID of = (*env)->GetStaticMethodID(env, bc, "valueOf", isDouble ? "(D)Ljava/lang/Double;" : "(I)Ljava/lang/Integer;");
    for (int i = index; i >= 0 && i < nrec && i < index + count; i++) {
        jobject v = isDouble ? (*env)->CallStaticObjectMethod(env, bc, of, vals[i]) : (*env)->CallStaticObjectMethod(env, bc, of, recs[i]);
        (*env)->CallBooleanMethod(env, list, add, v);
        (*env)->DeleteLocalRef(env, v);
    }
    return list;
}

JNIEXPORT jobject JNICALL Java_com_allenex_hardware_jni_JNI_getFinishSleepStateValue(JNIEnv *env, jobject o, jint index, jint count) {
    return boxed(env, index, count, 1);
}

JNIEXPORT jobject JNICALL Java_com_allenex_hardware_jni_JNI_getFinishSleepStateRecord(JNIEnv *env, jobject o, jint index, jint count) {
    return boxed(env, index, count, 0);
}
