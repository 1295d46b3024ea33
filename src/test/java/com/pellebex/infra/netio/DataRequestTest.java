/*
 * Sends GET_VEHICLE_LIST through DataRequest to the backend that TestBackend.connect sets up, and
 * checks that the answer lands in VehicleModel objects with their nested trailer models. send()
 * builds the request with a ResponseCallback that fills an Answer holder. It then waits until
 * either the data or the failure is set and returns the holder. The test reads data directly, so a
 * failed request leaves data null at that point.
 */
package com.pellebex.infra.netio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pellebex.TestBackend;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.BaseModel;
import com.pellebex.core.models.VehicleModel;
import com.pellebex.core.models.response.VehicleListResponseModel;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Requests through DataRequest to the fleet backend stand-in, answers parsed into the app's models. */
@RunWith(RobolectricTestRunner.class)
public class DataRequestTest {

    @Before
    public void connect() {
        TestBackend.connect();
    }

    @Test
    public void vehicleListIsParsedIntoModels() {
        List<VehicleModel> vehicles = this.<VehicleListResponseModel>send(DataRequest.RequestType.GET_VEHICLE_LIST, null)
                .data.getVehicleModels();

        assertEquals(3, vehicles.size());
        // Index 1 is the second vehicle in the answer, so these checks rely on the list keeping
        // the backend's order.
        VehicleModel truck = vehicles.get(1);
        assertEquals(102, truck.getId());
        assertEquals("Truck 102", truck.getName());
        assertEquals(8, truck.getUserId());
        assertEquals("Sam Rivera", truck.getDriverName());
        assertEquals("ZP10002", truck.getDeviceSerialNumber());
        assertEquals(702, truck.getVehicleDeviceId());
        assertEquals("RIDECAM_", truck.getSsidFormat());
        assertEquals(1, truck.getTrailerModels().size());
        assertEquals(202, truck.getTrailerModels().get(0).getId());
        assertEquals("Reefer 202", truck.getTrailerModels().get(0).getName());
        // The third vehicle has no trailers, and its list comes back empty rather than null;
        // isEmpty on null would throw instead.
        assertTrue(vehicles.get(2).getTrailerModels().isEmpty());
    }

    /**
     * Holds what the callback delivers; both fields are volatile because the await condition reads
     * them while the callback writes them.
     */
    private static final class Answer<T> {
        volatile T data;
        volatile String failure;
    }

    /**
     * The type parameter is given at the call site, as in this.<VehicleListResponseModel>send,
     * because none of the arguments fixes it.
     */
    private <T extends BaseModel> Answer<T> send(DataRequest.RequestType type, HashMap<String, Object> params) {
        Answer<T> answer = new Answer<>();
        new DataRequest<T>(RuntimeEnvironment.getApplication(), type, params, new ResponseCallback<T>() {
            @Override
            public void onSuccess(T data) {
                answer.data = data;
            }

            @Override
            public void onFailure(String message, Boolean showToast) {
                answer.failure = message;
            }
        });
        TestBackend.await(() -> answer.data != null || answer.failure != null);
        return answer;
    }
}
