/*
 * Turns device tilt into a smoothed roll angle in degrees and a stepped offset for callers. start
 * registers the fused accelerometer and magnetometer listener, or an accelerometer-only one, based
 * on which sensors exist. Each sensor event computes an angle, pushes it into a two-slot ring with
 * setRad and counts samples in preCount. getOffset averages that ring with getRad and moves lastR
 * only on large or recent changes, while refresh resets that state. Filter is a separate IIR
 * low-pass with its own buffers and does not touch the angle fields.
 */
package ru.elvodex.lockfree.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import ru.elvodex.lockfree.ui.SwipeApp;

public class Accel {
    private static Accel instance = null;
    /**
     * Fused listener: the same object receives both accelerometer and magnetometer events, and
     * loadNewSensorData keeps the latest array of each type.
     */
    SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            loadNewSensorData(event);
            // Combines the latest gravity and geomagnetic arrays into a rotation matrix.
            // getOrientation then writes azimuth, pitch and roll in radians; index 2 is roll,
            // which is negated and converted to degrees.
            SensorManager.getRotationMatrix(rotationMatrix, null, accelData, magnetData);
            SensorManager.getOrientation(rotationMatrix, OrientationData);
            setRad((float) Math.toDegrees(-OrientationData[2]));
            // On the third sample the ring holds the second and third angles, so lastR starts from
            // their mean.
            if (preCount == 2) {
                lastR = getRad();
            }
            preCount++;
        }
    };
    /**
     * Builds a 3x3 rotation matrix straight from rotation-vector values, then extracts roll the
     * same way as the fused listener.
     */
    SensorEventListener sensorVectorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] deltaRotationMatrix = new float[9];
            SensorManager.getRotationMatrixFromVector(deltaRotationMatrix, event.values);

            SensorManager.getOrientation(deltaRotationMatrix, OrientationData);

            setRad((float) Math.toDegrees(-OrientationData[2]));
            if (preCount == 2) {
                lastR = getRad();
            }
            preCount++;
        }

    };
    SensorEventListener sensorAccelListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            loadNewSensorData(event);
            // Scales x-axis acceleration by 0.1 and treats it as radians: 9.81 m/s² gives 0.981
            // rad, about 56.2 degrees.
            setRad((float) Math.toDegrees(accelData[0] * 0.1F));
            if (preCount == 2) {
                lastR = getRad();
            }
            preCount++;
        }
    };
    /**
     * Sizes all four filter arrays. Only the first four coefficients are set and the rest stay
     * zero, so later taps add nothing.
     */
    private final int LowPassOrder = 50;
    private boolean started;
    private int usedSensor;
    private final int SIMPLE_SENSOR;
    private final int VECTOR_SENSOR;
    private final int ACCEL_SENSOR;
    /**
     * Counts angle samples since creation or refresh. getOffset returns 0 until more than two have
     * arrived.
     */
    long preCount;
    public float forwOffset;
    public long offsTime;
    public float backOffset;
    public float lastStableR;
    private SensorManager msensorManager = null;
    private float[] rotationMatrix;
    private float[] accelData;
    private float[] magnetData;
    private float[] OrientationData;
    private final int count;
    private final float reCount;
    /**
     * Holds the last count angles. cr is the next slot to write and wraps at count.
     */
    private float rads[];
    private int cr;
    public float v;
    private float maxV;
    private float stepR;
    private float lastR;
    private int side;
    private final int ZERO;
    private final int LEFT;
    private final int RIGHT;
    private float stepV;
    private float nextV;
    private float a;
    private float posA;
    private float negA;
    private double[] inputValue;
    private double[] outputValue;
    private double[] inputValueModifier;
    private double[] outputValueModifier;
    private int valuePosition;
    float delta;

    public Accel() {
        started = false;
        SIMPLE_SENSOR = 1;
        VECTOR_SENSOR = 2;
        ACCEL_SENSOR = 3;
        usedSensor = 0;
        preCount = 0;
        forwOffset = 0F;
        // offsTime is a window in milliseconds; backOffset is a threshold in degrees, the unit
        // getRad returns.
        offsTime = 1000;
        backOffset = 5F;
        lastStableR = 0F;
        count = 2;
        reCount = 0.5F;
        rads = new float[count];
        cr = 0;
        v = 0F;
        maxV = 0.24F;
        stepR = 5F;
        lastR = 0F;
        side = 0;
        ZERO = 0;
        LEFT = 1;
        RIGHT = 2;
        stepV = 0.06F;
        nextV = 0F;
        a = 0F;
        posA = 0.03F;
        negA = -0.03F;
        delta = 0.0001F;


        // Needs the SwipeApp application context to exist when the first instance is built.
        msensorManager = (SensorManager) SwipeApp.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        // Sixteen elements make a 4x4 matrix, a form that both getRotationMatrix and
        // getOrientation accept.
        rotationMatrix = new float[16];
        accelData = new float[3];
        magnetData = new float[3];
        OrientationData = new float[3];

        // Коэффициенты
        inputValueModifier = new double[LowPassOrder];
        // Feed-forward coefficients, applied to the current input and the three before it.
        inputValueModifier[0] = 0.098531160923927;
        inputValueModifier[1] = 0.295593482771781;
        inputValueModifier[2] = 0.295593482771781;
        inputValueModifier[3] = 0.098531160923927;

        outputValueModifier = new double[LowPassOrder];
        // Feedback coefficients. Index 0 multiplies the output slot being computed, which is
        // zeroed first, so it adds nothing.
        outputValueModifier[0] = 1;
        outputValueModifier[1] = -0.577240524806303;
        outputValueModifier[2] = 0.421787048689562;
        outputValueModifier[3] = -0.0562972364918427;
    }

    /**
     * Repeated calls do nothing while started is set. If neither branch applies, usedSensor
     * becomes 0, no listener runs, preCount never grows and getOffset keeps returning 0.
     */
    public void start() {

        if (!started) {
            started = true;
            L.d("vkpaper", "accel start");
            if (msensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                    != null
                    && msensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
                    != null) {
                L.d("vkpaper", "register accel listener");
                msensorManager.registerListener(sensorListener,
                        msensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_UI);
                msensorManager.registerListener(sensorListener,
                        msensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_UI);
                usedSensor = SIMPLE_SENSOR;
            } else if ((msensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) != null) {
                usedSensor = ACCEL_SENSOR;
                msensorManager.registerListener(sensorAccelListener,
                        msensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_UI);
            } else {
                usedSensor = 0;
            }
        }
    }

    /**
     * Unregisters only the listener recorded in usedSensor; with usedSensor 0 nothing is
     * unregistered.
     */
    public void stop() {
        started = false;
        if (usedSensor == SIMPLE_SENSOR) {
            msensorManager.unregisterListener(this.sensorListener);
        } else if (usedSensor == VECTOR_SENSOR) {
            msensorManager.unregisterListener(this.sensorVectorListener);
        } else if (usedSensor == ACCEL_SENSOR) {
            msensorManager.unregisterListener(this.sensorAccelListener);
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Returns the held angle lastR, updated by a small state machine, or 0 before the fourth
     * sample arrives.
     */
    public float getOffset() {
        if (preCount > 2) {

            float newR = getRad();

            float p = Math.abs(newR - lastR);
            // Changes of delta or less leave lastR and side untouched.
            if (p > delta) {

                // Time since prevTime was last set, which happens only when leaving the ZERO
                // state.
                long mSec = (System.currentTimeMillis() - prevTime);
                // From rest, a jump over backOffset moves lastR, switches to LEFT and starts the
                // timer.
                if (side == ZERO) {
                    if (p > backOffset) {
                        lastR = newR;
                        side = LEFT;
                        prevTime = System.currentTimeMillis();

                    } else if (p < -backOffset) {
                        lastR = newR;
                        side = RIGHT;
                        prevTime = System.currentTimeMillis();
                    }
                } else if (side == LEFT) {
                    if (p > 0) {
                        if (mSec < offsTime) {
                            lastR = newR;
                            side = LEFT;
                        } else {
                            if (p > backOffset) {
                                lastR = newR;
                                side = LEFT;
                            }
                        }
                    } else {
                        if (p < -backOffset) {
                            lastR = newR;
                            side = RIGHT;
                        }
                    }
                } else {
                    if (p < 0) {
                        if (mSec < offsTime) {
                            lastR = newR;
                            side = RIGHT;
                        } else {
                            if (p < -backOffset) {
                                lastR = newR;
                                side = RIGHT;
                            }
                        }
                    } else {
                        if (p > backOffset) {
                            lastR = newR;
                            side = LEFT;
                        }
                    }
                }
            }
            return lastR;
        }
        return 0F;
    }

    public long prevTime;

    /**
     * Clears the offset state so getOffset returns 0 again until three new samples arrive. The
     * rads ring keeps its previous readings.
     */
    public void refresh() {
        v = 0F;
        nextV = 0F;
        lastR = 0F;
        preCount = 0;
    }

    /**
     * Wraps cr before writing: with count 2, writes go to slots 0, 1, 0, 1 and so on.
     */
    public void setRad(float mR) {
        if (cr == count) {
            cr = 0;
        }
        rads[cr] = mR;
        cr++;
    }

    /**
     * Sum times reCount (0.5) is the mean of both slots. setRad(10) then setRad(20) gives 15.
     * Before the second sample the empty slot is 0, so the mean is half the first angle.
     */
    public float getRad() {
        if (cr == count) {
            cr = 0;
        }
        float av = 0;
        for (int i = 0; i < count; i++) {
            av += rads[i];
        }
        return av * reCount;
    }

    /**
     * Copies the values so later events cannot change the stored arrays. Types other than these
     * two are ignored.
     */
    private void loadNewSensorData(SensorEvent event) {
        final int type = event.sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER) {
            accelData = event.values.clone();
        }
        if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetData = event.values.clone();
        }
    }


    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static Accel getInstance() {
        if (instance == null)
            instance = new Accel();
        return instance;
    }

    // Low-pass IIR filter over circular buffers of past input and output samples
    public double Filter(double inputValue) {

        // On the first call both buffers are filled with the input and the input is returned
        // unchanged, so the filter starts in a steady state.
        if (this.inputValue == null && this.outputValue == null) {
            this.inputValue = new double[LowPassOrder];
            this.outputValue = new double[LowPassOrder];

            // Starts at -1 so that the first increment places the next sample at index 0.
            valuePosition = -1;

            // Initialize input and output values
            for (int i = 0; i < LowPassOrder; ++i) {
                this.inputValue[i] = inputValue;
                this.outputValue[i] = inputValue;
            }

            return inputValue;
        } else if (this.inputValue != null && this.outputValue != null) {
            valuePosition = IncrementLowOrderPosition(valuePosition);
            this.inputValue[valuePosition] = inputValue;
            this.outputValue[valuePosition] = 0;

            int j = valuePosition;

            // Computes y[n] = Σ b[i]·x[n−i] − Σ a[i]·y[n−i], walking j backwards around the ring.
            // With a constant input c already in both buffers, 0.788c + 0.212c gives about c
            // again.
            for (int i = 0; i < LowPassOrder; ++i) {
                this.outputValue[valuePosition] += inputValueModifier[i] * this.inputValue[j] -
                        outputValueModifier[i] * this.outputValue[j];
                j = DecrementLowOrderPosition(j);
            }

            return outputValue[valuePosition];
        }

        return 0.0;
    }

    /**
     * Steps back one slot with wrap-around: 0 becomes 49.
     */
    private int DecrementLowOrderPosition(int decrementPosition) {
        return ((decrementPosition - 1) < 0) ? (decrementPosition - 1) + LowPassOrder : decrementPosition - 1;
    }

    /**
     * Steps forward one slot with wrap-around: 49 becomes 0.
     */
    private int IncrementLowOrderPosition(int incrementPosition) {
        return (incrementPosition + 1) % LowPassOrder;
    }
}
