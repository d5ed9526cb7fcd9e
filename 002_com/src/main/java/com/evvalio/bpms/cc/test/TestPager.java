/*
 * Builds a Pager from the arguments 1, 10 and 2 and prints each of its getters to standard output,
 * labelled with the getter's name, so the values the Pager derives can be checked by eye.
 */
package com.evvalio.bpms.cc.test;

import com.evvalio.bpms.cc.util.Pager;

public class TestPager {

    public static void main(String[] args) {

        Pager pg = new Pager(1, 10, 2);
        System.out.println("pg.getCurrent_page()------||" + pg.getCurrent_page());
        System.out.println("pg.getPage_size()------||" + pg.getPage_size());
        System.out.println("total_count-----||" + pg.getTotal_count());
        System.out.println("pg.getNext_page()------||" + pg.getNext_page());
        System.out.println("pg.getFirst_page()------||" + pg.getFirst_page());
        System.out.println("pg.getLast_page()------||" + pg.getLast_page());

        // Total count, first, next and last page are printed again in this block, so they appear
        // twice in the output.
        System.out.println("pg.getTotal_count()------||" + pg.getTotal_count());
        System.out.println("pg.getTotal_page()------||" + pg.getTotal_page());

        System.out.println("start_size-----||" + pg.getStart_size());
        System.out.println("end_size------||" + pg.getEnd_size());
        System.out.println("first_page-----||" + pg.getFirst_page());
        System.out.println("pre_page-----||" + pg.getPre_page());
        System.out.println("next_page-----||" + pg.getNext_page());
        System.out.println("last_page-----||" + pg.getLast_page());

        System.out.println("is_first-----||" + pg.isIs_first());
        System.out.println("is_last-----||" + pg.isIs_last());
    }
}
