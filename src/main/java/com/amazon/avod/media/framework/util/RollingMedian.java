package com.amazon.avod.media.framework.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * Used to calculate a rolling median. This makes use of two
 * Priority Queues, one containing all the smaller elements and the
 * other containing the larger elements of the sample space and
 * following heaping constraints. the median is the maximum of the
 * queue of smaller values, when the size of the two priority queues
 * differ in size or the mean of the smaller and larger values otherwise
 *
 */

public class RollingMedian {

    /**
     * Lower half, largest on top. 11 is PriorityQueue's default capacity, passed only because this
     * constructor also takes the comparator.
     */
    public final PriorityQueue<Double> mSmallerMaxHeap =
            new PriorityQueue<Double>(11, Collections.reverseOrder());
    /**
     * Upper half, smallest on top.
     */
    public final PriorityQueue<Double> mLargerMinHeap = new PriorityQueue<Double>();

    public final Object mMutex = new Object();

    /**
     * Add values in the priority queues
     * @param value value of the sample
     */
    public void addSample(final double value) {
        // After each add, the lower heap holds as many elements as the upper heap or exactly one
        // more.
        synchronized (mMutex) {
            // A value equal to the lower top goes to the upper heap.
            if (mSmallerMaxHeap.isEmpty()
                    || (value < mSmallerMaxHeap.peek())) {
                mSmallerMaxHeap.offer(value);
            } else {
                mLargerMinHeap.offer(value);
            }

            //Balance the two queues
            if (mSmallerMaxHeap.size() < mLargerMinHeap.size()) {
                mSmallerMaxHeap.offer(mLargerMinHeap.poll());
            } else if (mSmallerMaxHeap.size() > mLargerMinHeap.size() + 1) {
                mLargerMinHeap.offer(mSmallerMaxHeap.poll());

            }
            numSamples++;
        }
    }

    /**
     * the mean of maximum of the smaller values and minimum
     * of the greater values for even number of samples and the
     * maximum of the smaller values for odd number of samples.
     * @return the median, or 0 if there are no samples
     */
    public double getMedian() {
        synchronized (mMutex) {
            // The lower heap is never smaller than the upper one, so an empty lower heap means no
            // samples.
            if (mSmallerMaxHeap.size() == 0){
                return 0.0d;
            } else if (mSmallerMaxHeap.size() == mLargerMinHeap.size()) {
                // Example: samples 1, 2, 3, 4 give lower {1, 2} and upper {3, 4}, so the median is
                // (2 + 3) / 2 = 2.5.
                return (mSmallerMaxHeap.peek() + mLargerMinHeap.peek()) / 2;
            } else {
                return mSmallerMaxHeap.peek();
            }
        }
    }

    /**
     * @return the sum of all samples
     */
    public double getSum() {
        // Walks every stored sample, so each call costs time proportional to the sample count.
        synchronized (mMutex) {
            double sum = 0.0D;
            Iterator<Double> sIter = mSmallerMaxHeap.iterator();
            while (sIter.hasNext()) {
                sum += sIter.next();
            }
            Iterator<Double> bIter = mLargerMinHeap.iterator();
            while (bIter.hasNext()) {
                sum += bIter.next();
            }

            return sum;
        }
    }

    /**
     * Incremented once per addSample, under mMutex.
     */
    public long numSamples;
}
